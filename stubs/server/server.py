#!/usr/bin/env python3
# Stand-in for the app's own server, which can't be had here: a small working server for the
# /api/v1 endpoints that Api.java calls, with its state in memory, seeded from data.json beside it.
#
# Usage: python3 stubs/server/server.py [port]     (default 18080; 0 picks a free port)
# Prints "listening on http://127.0.0.1:<port>" once bound, then one line per request
# ("POST /api/v1/me 200") and one line per SMS code it "sends" ("SMS code for <phone>: <code>").
#
# Bearer tokens: each seeded person has one ("token" in data.json, e.g. token-anna); sign-in calls
# add more: PUT /v1/me registers the Facebook token itself (fbtoken:<facebookUserId>:<random>),
# POST /v1/business/Login issues biz-..., POST /v1/me/registerPhone issues sms-...
# Page tokens are the next offset as a string; no token, "" or "null" is the first page.
# Times (sent, date, lastUpdated, validUntil) are epoch milliseconds; blockedUntil is the
# remaining milliseconds of the 2-minute pause between two votes of one person for one target.
import json
import os
import random
import re
import secrets
import string
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
HOUR_MS = 3600 * 1000
DAY_MS = 24 * HOUR_MS
RATE_PAUSE_MS = 2 * 60 * 1000
PERIOD_MS = {1: DAY_MS, 2: 7 * DAY_MS, 3: 30 * DAY_MS, 4: 365 * DAY_MS}  # 0 or other: all time
SHOW_EVERYONE, SHOW_STRANGERS, SHOW_FRIENDS, SHOW_NO_ONE = 0, 1, 2, 3
ALLOW_NO_ONE, ALLOW_FRIENDS, ALLOW_EVERYONE = 0, 2, 10
REPORT_TOTAL, REPORT_STRANGERS, REPORT_FRIENDS, REPORT_FRIENDS_AVERAGE, REPORT_POINTS = 110, 111, 112, 100, 151
REFERRAL_BONUS = 50  # points for both sides when a referral code is redeemed
FB_TOKEN = re.compile(r"^fbtoken:([^:]+):(.+)$")


PRINT_LOCK = threading.Lock()


def say(line):
    """Prints one whole line: the request threads print at once, and a test reads them line by line."""
    with PRINT_LOCK:
        print(line, flush=True)


def now_ms():
    return int(time.time() * 1000)


def percent(ones, count):
    """Share of 1-votes, 0 to 100 rounded half up; -1 without votes."""
    return (200 * ones + count) // (2 * count) if count else -1


def mean(values):
    """Average rounded half up; -1 for none."""
    return (2 * sum(values) + len(values)) // (2 * len(values)) if values else -1


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def need(cond, status, message):
    if not cond:
        raise HttpError(status, message)


def body_object(body):
    need(isinstance(body, dict), 400, "a JSON object is expected")
    return body


def body_array(body):
    need(isinstance(body, list), 400, "a JSON array is expected")
    return body


def opt_str(body, key):
    value = body.get(key)
    need(value is None or isinstance(value, str), 400, f"{key} must be a string")
    return value or None


def opt_int(body, key):
    value = body.get(key)
    need(value is None or (isinstance(value, int) and not isinstance(value, bool)), 400, f"{key} must be an integer")
    return value


def paging(query, body=None):
    """(offset, size) from pageSize/token of the query string or of a JSON body."""
    def pick(key):
        if body is not None and key in body:
            return body[key]
        return query.get(key, [None])[0]
    size, token = pick("pageSize"), pick("token")
    try:
        size = 20 if size in (None, "") else int(size)
    except (TypeError, ValueError):
        raise HttpError(400, "pageSize must be a number")
    need(1 <= size <= 100, 400, "pageSize must be 1 to 100")
    if token in (None, "", "null"):
        return 0, size
    need(isinstance(token, str) and token.isdigit(), 400, "unknown page token")
    return int(token), size


def page(items, offset, size, key):
    out = {key: items[offset:offset + size], "endReached": offset + size >= len(items)}
    if not out["endReached"]:
        out["nextToken"] = str(offset + size)
    return out


class Store:
    """The server's state and what each call does with it."""

    def __init__(self, data):
        t = now_ms()
        self.people, self.tokens, self.facebook = {}, {}, {}
        for p in data["people"]:
            person = {"id": p["id"], "name": p["name"], "actorType": p.get("actorType", "person"),
                      "iconUrl": p.get("iconUrl"), "description": p.get("description"),
                      "phoneNumber": self.digits(p.get("phoneNumber")), "referralCode": p.get("referralCode"),
                      "showRate": p.get("showRate", SHOW_EVERYONE), "showEval": p.get("showEval", SHOW_EVERYONE),
                      "allowRate": p.get("allowRate", ALLOW_EVERYONE), "timezone": p.get("timezone", 0),
                      "lat": p.get("lat", 0.0), "lng": p.get("lng", 0.0), "bannedUntil": 0,
                      "uploadKey": uuid.uuid4().hex}
            self.people[person["id"]] = person
            if p.get("token"):
                self.tokens[p["token"]] = person["id"]
        self.facebook = dict(data.get("facebookAccounts", {}))
        self.companies = [dict(c) for c in data.get("companyAccounts", [])]
        self.friends = {frozenset(pair) for pair in data.get("friends", [])}
        self.places, self.offers = {}, {}
        for pl in data.get("places", []):
            place = {k: v for k, v in pl.items() if k != "offers"}
            self.places[place["id"]] = place
            for o in pl.get("offers", []):
                self.offers[o["offerId"]] = dict(o, placeId=place["id"])
        self.points = [{"personId": e["personId"], "delta": e["delta"], "kind": e.get("kind", "award"),
                        "time": t - e.get("minutesAgo", 0) * 60000} for e in data.get("points", [])]
        self.votes, self.messages = [], {}
        for v in sorted(data.get("votes", []), key=lambda v: -v.get("minutesAgo", 0)):
            self.vote(v["voterId"], v["targetId"], v["value"], t - v.get("minutesAgo", 0) * 60000,
                      v.get("showEval", True), v.get("message"), v.get("url"), v.get("previewUrl"), v.get("messageId"))
        for m in sorted(data.get("messages", []), key=lambda m: -m.get("minutesAgo", 0)):
            self.add_message(m["authorId"], m["recipientId"], m.get("text", ""), m.get("url"), m.get("previewUrl"),
                             t - m.get("minutesAgo", 0) * 60000, parent=m.get("parentId"), mid=m.get("id"))
        self.sms_codes, self.referrals_used, self.logs, self.met, self.images = {}, {}, [], [], {}
        self.redemptions = []

    # ---- people -------------------------------------------------------------------------------

    @staticmethod
    def digits(phone):
        return re.sub(r"\D", "", phone) if isinstance(phone, str) else None

    def new_person(self, name, phone=None):
        while True:
            pid = str(uuid.uuid4())
            if all(not other.startswith(pid[:8]) for other in self.people):
                break
        p = {"id": pid, "name": name, "actorType": "person", "iconUrl": None, "description": None,
             "phoneNumber": phone, "referralCode": None, "showRate": SHOW_EVERYONE, "showEval": SHOW_EVERYONE,
             "allowRate": ALLOW_EVERYONE, "timezone": 0, "lat": 0.0, "lng": 0.0, "bannedUntil": 0,
             "uploadKey": uuid.uuid4().hex}
        self.people[pid] = p
        return p

    def issue_token(self, pid, prefix):
        token = f"{prefix}-{secrets.token_hex(12)}"
        self.tokens[token] = pid
        return token

    def is_friend(self, a, b):
        return a != b and frozenset((a, b)) in self.friends

    def friends_of(self, pid):
        return [other for pair in self.friends if pid in pair for other in pair if other != pid]

    def rating(self, target, until=None):
        vs = [v for v in self.votes if v["targetId"] == target and (until is None or v["time"] <= until)]
        return percent(sum(v["value"] for v in vs), len(vs))

    def rate_visible(self, viewer, p):
        show = p["showRate"]
        if viewer == p["id"] or show == SHOW_EVERYONE:
            return True
        friend = self.is_friend(viewer, p["id"])
        return (show == SHOW_STRANGERS and not friend) or (show == SHOW_FRIENDS and friend)

    def may_rate(self, voter, target):
        """Whether the target lets this voter rate it (places always do)."""
        if target in self.places:
            return True
        p = self.people.get(target)
        if p is None or voter == target:
            return False
        return p["allowRate"] == ALLOW_EVERYONE or (p["allowRate"] == ALLOW_FRIENDS and self.is_friend(voter, target))

    def thread_between(self, a, b):
        roots = [m for m in self.messages.values() if m["parentId"] is None and "rate" not in m
                 and {m["authorId"], m["recipientId"]} == {a, b}]
        return max(roots, key=lambda m: m["sent"])["id"] if roots else None

    def person_json(self, p, viewer):
        out = {"id": p["id"], "name": p["name"], "actorType": p["actorType"],
               "allowRate": p["allowRate"], "allowRateResolved": self.may_rate(viewer, p["id"])}
        for key in ("iconUrl", "description"):
            if p.get(key):
                out[key] = p[key]
        if viewer != p["id"]:
            out["isFriend"] = self.is_friend(viewer, p["id"])
            thread = self.thread_between(viewer, p["id"])
            if thread:
                out["conversationThreadId"] = thread
        if self.rate_visible(viewer, p):
            out["rate"] = self.rating(p["id"])
        return out

    def me_json(self, me):
        out = self.person_json(me, me["id"])
        out.update({k: me[k] for k in ("showRate", "showEval", "allowRate", "bannedUntil", "timezone", "lat", "lng")})
        if me.get("phoneNumber"):
            out["phoneNumber"] = me["phoneNumber"]
        return out

    # ---- votes and messages -------------------------------------------------------------------

    def vote(self, voter, target, value, at, show_eval, text, url, preview_url, mid=None):
        self.votes.append({"voterId": voter, "targetId": target, "value": value, "time": at})
        if target in self.people:  # a vote for a person reaches them as a note with the vote
            return self.add_message(voter, target, text or "", url, preview_url, at, rate=value,
                                    anon=not show_eval, mid=mid)
        return None

    def add_message(self, author, recipient, text, url, preview_url, at, parent=None, rate=None, anon=False, mid=None):
        root = None
        if parent:
            parent_msg = self.messages.get(parent)
            need(parent_msg is not None, 404, "no such message")
            root = self.messages[parent_msg["parentId"]] if parent_msg["parentId"] else parent_msg
        m = {"id": mid or str(uuid.uuid4()), "authorId": author, "recipientId": recipient, "text": text or "",
             "url": url or None, "previewUrl": preview_url or None, "sent": at,
             "parentId": root["id"] if root else None, "isAnon": anon, "reportedBy": set()}
        if root is not None:  # the anonymous author of a rating stays anonymous in its thread
            m["isAnon"] = root["isAnon"] and author == root["authorId"]
        if rate is not None:
            m["rate"] = rate
        self.messages[m["id"]] = m
        return m

    def root_of(self, m):
        return self.messages[m["parentId"]] if m["parentId"] else m

    def message_for(self, mid, viewer):
        m = self.messages.get(mid)
        need(m is not None, 404, "no such message")
        root = self.root_of(m)
        need(viewer in (root["authorId"], root["recipientId"]), 403, "not a message of yours")
        return m, root

    def note_json(self, m, viewer):
        out = {"messageId": m["id"], "text": m["text"], "sent": m["sent"],
               "mailbox": "out" if m["authorId"] == viewer else "in", "isAnon": m["isAnon"],
               "recipientId": m["recipientId"], "user": self.person_json(self.people[m["authorId"]], viewer)}
        for key in ("url", "previewUrl", "parentId", "rate"):
            if m.get(key) is not None:
                out[key] = m[key]
        return out

    # ---- points -------------------------------------------------------------------------------

    def balance(self, pid, until=None):
        return sum(e["delta"] for e in self.points if e["personId"] == pid and (until is None or e["time"] <= until))

    def points_change(self, pid, since):
        return sum(e["delta"] for e in self.points if e["personId"] == pid and e["time"] > since)

    def add_points(self, pid, delta, kind):
        self.points.append({"personId": pid, "delta": delta, "kind": kind, "time": now_ms()})

    # ---- places and offers --------------------------------------------------------------------

    def offer_valid(self, o):
        return o.get("validUntil", 0) > now_ms()

    def place_offers(self, place_ids):
        order = {pid: i for i, pid in enumerate(place_ids)}
        found = [o for o in self.offers.values() if o["placeId"] in order and self.offer_valid(o)]
        return sorted(found, key=lambda o: order[o["placeId"]])  # stable: seed order within a place

    def offer_json(self, o):
        out = {"offerId": o["offerId"], "actorId": self.places[o["placeId"]]["providerPlaceId"]}
        for key in ("humanReadableOfferId", "description", "shortText", "points", "barcode", "plu",
                    "promoStart", "promoEnd", "validUntil"):
            if o.get(key) is not None:
                out[key] = o[key]
        return out

    def place_json(self, pl):
        out = {k: v for k, v in pl.items() if k != "ownerId" and v is not None}
        out["rate"] = self.rating(pl["id"])
        out["hasValidOffer"] = any(o["placeId"] == pl["id"] and self.offer_valid(o) for o in self.offers.values())
        return out

    def resolve_places(self, actor_id):
        """Places meant by an id: a place's id or provider id, or a company owning places."""
        return [pl["id"] for pl in self.places.values()
                if actor_id in (pl["id"], pl["providerPlaceId"], pl.get("ownerId"))]

    # ---- rating report ------------------------------------------------------------------------

    def report(self, me, period_id, codes):
        t = now_ms()
        since = t - PERIOD_MS[period_id] if period_id in PERIOD_MS else 0
        friends = set(self.friends_of(me))
        data, summary = [], []
        for code in codes:
            base, hourly = code % 1000, code >= 1000
            points = []  # (time, value)
            if base in (REPORT_TOTAL, REPORT_STRANGERS, REPORT_FRIENDS):
                keep = {REPORT_TOTAL: lambda v: True, REPORT_STRANGERS: lambda v: v not in friends,
                        REPORT_FRIENDS: lambda v: v in friends}[base]
                received = sorted((v for v in self.votes if v["targetId"] == me and keep(v["voterId"])),
                                  key=lambda v: v["time"])
                ones = 0
                for n, v in enumerate(received, 1):
                    ones += v["value"]
                    if v["time"] >= since:
                        points.append((v["time"], percent(ones, n)))
                in_period = [v for v in received if v["time"] >= since]
                summary.append({"relation": code, "voterCount": len({v["voterId"] for v in in_period}),
                                "voteCount": len(in_period)})
            elif base == REPORT_FRIENDS_AVERAGE:
                in_period = sorted((v for v in self.votes if v["targetId"] in friends and v["time"] >= since),
                                   key=lambda v: v["time"])
                for v in in_period:
                    points.append((v["time"], mean([r for r in (self.rating(f, v["time"]) for f in friends) if r >= 0])))
                summary.append({"relation": code, "voterCount": len({v["targetId"] for v in in_period}),
                                "voteCount": len(in_period)})
            elif base == REPORT_POINTS:
                entries = sorted((e for e in self.points if e["personId"] == me), key=lambda e: e["time"])
                total = 0
                for e in entries:
                    total += e["delta"]
                    if e["time"] >= since:
                        points.append((e["time"], total))
            if hourly:  # one record per hour: the value at the end of that hour
                by_hour = {}
                for at, value in points:
                    by_hour[at - at % HOUR_MS] = value
                points = sorted(by_hour.items())
            data += [{"date": at, "relation": code, "rating": value} for at, value in points]
        return {"data": data, "summary": summary}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None
    lock = threading.Lock()
    routes = []

    def log_message(self, *args):
        pass

    do_GET = lambda self: self.dispatch("GET")
    do_POST = lambda self: self.dispatch("POST")
    do_PUT = lambda self: self.dispatch("PUT")
    do_DELETE = lambda self: self.dispatch("DELETE")

    def dispatch(self, method):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        content_type, payload = "application/json; charset=utf-8", None
        try:
            if url.path.startswith("/uploads/"):
                status, content_type, payload = self.uploads(method, url.path, raw)
            else:
                status, answer = self.api(method, url.path, parse_qs(url.query, keep_blank_values=True), raw)
                payload = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        except HttpError as e:
            status = e.status
            payload = json.dumps({"error": str(e)}).encode("utf-8")
        except Exception as e:  # keep serving; the client sees a 500 with the reason
            status = 500
            payload = json.dumps({"error": f"{type(e).__name__}: {e}"}).encode("utf-8")
        say(f"{method} {self.path} {status}")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def api(self, method, path, query, raw):
        need(path.startswith("/api/"), 404, "not found")
        path = path[len("/api"):]
        path_known = False
        for route_method, pattern, func, needs_token in self.routes:
            match = pattern.fullmatch(path)
            if not match:
                continue
            path_known = True
            if route_method != method:
                continue
            with self.lock:
                me = self.caller() if needs_token else None
                try:
                    body = json.loads(raw.decode("utf-8")) if raw.strip() else None
                except ValueError:
                    raise HttpError(400, "the body is not JSON")
                return 200, func(self, me, *map(unquote, match.groups()), query=query, body=body)
        raise HttpError(405 if path_known else 404, "method not allowed" if path_known else "not found")

    def caller(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:].strip() if auth.startswith("Bearer ") else ""
        pid = self.store.tokens.get(token)
        need(pid is not None and pid in self.store.people, 401, "unknown or missing bearer token")
        return self.store.people[pid]

    def base_url(self):
        return f"http://{self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_address[1]}"

    # ---- uploaded images (no bearer token: the app sends none there) --------------------------

    def uploads(self, method, path, raw):
        parts = path.split("/")  # "", "uploads", key, name
        need(len(parts) == 4 and re.fullmatch(r"[\w.\-]+", parts[3] or "") and parts[3] not in (".", ".."),
             404, "not found")
        key, name = parts[2], parts[3]
        with self.lock:
            need(any(p["uploadKey"] == key for p in self.store.people.values()), 404, "no such upload folder")
            if method == "PUT":
                need(raw, 400, "empty upload")
                self.store.images[(key, name)] = (raw, self.headers.get("Content-Type") or "image/jpeg")
                return 201, "application/json; charset=utf-8", json.dumps(
                    {"url": f"{self.base_url()}{path}", "size": len(raw)}).encode("utf-8")
            need(method == "GET", 405, "method not allowed")
            image = self.store.images.get((key, name))
            need(image is not None, 404, "no such image")
            return 200, image[1], image[0]


def route(method, path, token=True):
    def register(func):
        pattern = re.compile(re.sub(r"\{\w+\}", r"([^/]+)", path))
        Handler.routes.append((method, pattern, func, token))
        return func
    return register


# ---- sign-in ---------------------------------------------------------------------------------

@route("PUT", "/v1/me", token=False)
def facebook_sign_in(h, me, query, body):
    s, body = h.store, body_object(body)
    token = opt_str(body, "accessToken")
    match = FB_TOKEN.match(token or "")
    need(match, 401, "not a valid Facebook token")
    fb_id = match.group(1)
    pid = s.facebook.get(fb_id)
    if pid is None or pid not in s.people:
        pid = s.new_person(f"New user {fb_id[-4:]}")["id"]
        s.facebook[fb_id] = pid
    s.tokens[token] = pid
    return s.me_json(s.people[pid])

@route("GET", "/v1/person/checkUserActivated/fb/{id}", token=False)
def check_facebook_user(h, me, fb_id, query, body):
    return h.store.facebook.get(fb_id) in h.store.people

@route("POST", "/v1/me/access-token")
def update_access_token(h, me, query, body):
    s, body = h.store, body_object(body)
    match = FB_TOKEN.match(opt_str(body, "accessToken") or "")
    need(match, 400, "not a valid Facebook token")
    owner = s.facebook.get(match.group(1))
    need(owner in (None, me["id"]), 400, "that Facebook account belongs to someone else")
    s.facebook[match.group(1)] = me["id"]
    s.tokens[match.group(0)] = me["id"]
    return {"accessTokenExpiration": body.get("accessTokenExpiration", 0)}

@route("POST", "/v1/business/Login", token=False)
def business_login(h, me, query, body):
    s, body = h.store, body_object(body)
    email, password = (opt_str(body, "Email") or "").strip().lower(), opt_str(body, "Password")
    for company in s.companies:
        if company["email"].lower() == email and company["password"] == password:
            return {"token": s.issue_token(company["personId"], "biz")}
    raise HttpError(401, "wrong e-mail or password")

@route("POST", "/v1/me/registerPhone", token=False)
def register_phone(h, me, query, body):
    s, body = h.store, body_object(body)
    sent = opt_str(body, "phoneNumber")
    phone = s.digits(sent)
    need(phone and 6 <= len(phone) <= 15, 400, "phoneNumber must have 6 to 15 digits")
    code = body.get("confirmationCode")
    if code in (None, ""):
        code = "".join(random.choice(string.digits) for _ in range(random.randint(4, 6)))
        s.sms_codes[phone] = code
        say(f"SMS code for {sent}: {code}")
        return {"codeLength": len(code)}
    need(s.sms_codes.get(phone) == str(code), 400, "wrong confirmation code")
    del s.sms_codes[phone]
    person = next((p for p in s.people.values() if p.get("phoneNumber") == phone), None)
    if person is None:
        person = s.new_person(opt_str(body, "name") or f"New user {phone[-4:]}", phone)
    return {"accessToken": s.issue_token(person["id"], "sms")}


# ---- me --------------------------------------------------------------------------------------

@route("GET", "/v1/me")
def get_me(h, me, query, body):
    return h.store.me_json(me)

@route("POST", "/v1/me")
def update_me(h, me, query, body):
    body = body_object(body)
    allowed = {"showRate": (0, 1, 2, 3), "showEval": (0, 1, 2, 3), "allowRate": (0, 2, 10)}
    changes = {}
    for key, values in allowed.items():
        if key in body:
            need(body[key] in values and not isinstance(body[key], bool), 400, f"{key} must be one of {values}")
            changes[key] = body[key]
    if "timezone" in body:
        changes["timezone"] = opt_int(body, "timezone")
    for key, limit in (("lat", 90), ("lng", 180)):
        if key in body:
            value = body[key]
            need(isinstance(value, (int, float)) and not isinstance(value, bool) and -limit <= value <= limit,
                 400, f"{key} must be a number within +-{limit}")
            changes[key] = float(value)
    me.update(changes)
    return h.store.me_json(me)

@route("POST", "/v1/me/push-token")
def push_token(h, me, query, body):
    body = body_object(body)
    token = opt_str(body, "pushToken")
    need(token, 400, "pushToken is required")
    me["pushToken"], me["pushOs"] = token, body.get("os", 0)
    return {"pushToken": token}

@route("POST", "/v1/log")
def save_logs(h, me, query, body):
    body = body_object(body)
    logs = body.get("logs", [])
    need(isinstance(logs, list), 400, "logs must be an array")
    for entry in logs:
        need(isinstance(entry, dict), 400, "each log entry must be an object")
        h.store.logs.append(dict(entry, personId=me["id"], device=body.get("device")))
    return {"saved": len(logs)}


# ---- people ----------------------------------------------------------------------------------

@route("GET", "/v1/me/friends")
def friends(h, me, query, body):
    s = h.store
    people = sorted((s.people[f] for f in s.friends_of(me["id"]) if f in s.people), key=lambda p: p["name"].lower())
    return [s.person_json(p, me["id"]) for p in people]

@route("POST", "/v1/me/neighbors")
def neighbors(h, me, query, body):
    s, found, t = h.store, [], now_ms()
    for adv_id in body_array(body):
        need(isinstance(adv_id, str), 400, "neighbor ids must be strings")
        prefix = adv_id.strip().lower()[:8]
        for p in s.people.values():
            if prefix and p["id"] != me["id"] and p["id"].lower().startswith(prefix) and p not in found:
                found.append(p)
                s.met.append({"personId": me["id"], "metId": p["id"], "time": t})
    return [s.person_json(p, me["id"]) for p in found]

@route("POST", "/v1/person/searchAll")
def search_people(h, me, query, body):
    s, body = h.store, body_object(body)
    term = (opt_str(body, "term") or "").strip().lower()
    offset, size = paging({}, body)
    hits = sorted((p for p in s.people.values() if p["id"] != me["id"] and term in p["name"].lower()),
                  key=lambda p: (p["name"].lower(), p["id"]))
    return page([s.person_json(p, me["id"]) for p in hits], offset, size, "places")

@route("POST", "/v1/person/ratings")
def people_ratings(h, me, query, body):
    s, out = h.store, {}
    for pid in body_array(body):
        p = s.people.get(pid) if isinstance(pid, str) else None
        if p is not None and s.rate_visible(me["id"], p):
            out[pid] = s.rating(pid)
        elif isinstance(pid, str) and pid in s.places:
            out[pid] = s.rating(pid)
    return out


# ---- ratings ---------------------------------------------------------------------------------

def rate_ability(s, me, target):
    need(target in s.people or target in s.places, 404, "no such person or place")
    last = max((v["time"] for v in s.votes if v["voterId"] == me["id"] and v["targetId"] == target), default=None)
    remaining = max(0, last + RATE_PAUSE_MS - now_ms()) if last is not None else 0
    allowed = s.may_rate(me["id"], target)
    return {"canRate": allowed and remaining == 0, "isRestrictedByTarget": not allowed, "blockedUntil": remaining}

@route("GET", "/v1/person/{id}/rate")
def check_rate(h, me, target, query, body):
    return rate_ability(h.store, me, target)

@route("POST", "/v1/person/{id}/rate")
def rate(h, me, target, query, body):
    s, body = h.store, body_object(body)
    ability = rate_ability(s, me, target)
    value = body.get("value")
    need(value in (0, 1) and not isinstance(value, bool), 400, "value must be 0 or 1")
    need(not ability["isRestrictedByTarget"], 403, "this person does not take your votes")
    need(ability["blockedUntil"] == 0, 429, f"wait {ability['blockedUntil']} ms before voting again")
    show_eval = body.get("showEval")
    note = s.vote(me["id"], target, value, now_ms(), bool(show_eval), opt_str(body, "message"),
                  opt_str(body, "mediaMessageUrl"), opt_str(body, "previewMediaMessageUrl"))
    out = {"targetId": target, "value": value, "rate": s.rating(target)}
    if note:
        out["messageId"] = note["id"]
    return out

@route("GET", "/v1/me/rating")
def my_rating(h, me, query, body):
    s, day_ago = h.store, now_ms() - DAY_MS

    def average(until):
        return mean([r for r in (s.rating(f, until) for f in s.friends_of(me["id"])) if r >= 0])

    def change(now_value, then_value):
        return now_value - then_value if now_value >= 0 and then_value >= 0 else 0

    mine, theirs = s.rating(me["id"]), average(None)
    return {"myValue": mine, "myChange": change(mine, s.rating(me["id"], day_ago)),
            "theirValue": theirs, "theirChange": change(theirs, average(day_ago))}

@route("GET", "/v1/me/rating/report")
def rating_report(h, me, query, body):
    try:
        period = int(query.get("period_id", ["0"])[0] or 0)
        codes = [int(c) for c in query.get("reports", [""])[0].split(",") if c.strip()]
    except ValueError:
        raise HttpError(400, "period_id and reports must be numbers")
    return h.store.report(me["id"], period, codes)


# ---- messages --------------------------------------------------------------------------------

@route("POST", "/v1/message")
def new_message(h, me, query, body):
    s, body = h.store, body_object(body)
    text, url, preview = opt_str(body, "text"), opt_str(body, "url"), opt_str(body, "previewUrl")
    need(text or url, 400, "text or url is required")
    parent = opt_str(body, "parentId")
    if parent:
        _, root = s.message_for(parent, me["id"])
        other = root["recipientId"] if root["authorId"] == me["id"] else root["authorId"]
        need(opt_str(body, "recipientId") in (None, other), 400, "recipientId is not the other side of this thread")
        m = s.add_message(me["id"], other, text, url, preview, now_ms(), parent=parent)
    else:
        recipient = opt_str(body, "recipientId")
        need(recipient, 400, "recipientId is required")
        need(recipient in s.people, 404, "no such recipient")
        need(recipient != me["id"], 400, "cannot write to yourself")
        m = s.add_message(me["id"], recipient, text, url, preview, now_ms())
    return s.note_json(m, me["id"])

@route("GET", "/v1/message/list")
def list_messages(h, me, query, body):
    s = h.store
    offset, size = paging(query)
    mine = [m for m in s.messages.values() if m["recipientId"] == me["id"]]
    mine = [m for _, m in sorted(enumerate(mine), key=lambda im: (im[1]["sent"], im[0]), reverse=True)]
    return page([s.note_json(m, me["id"]) for m in mine], offset, size, "messages")

@route("GET", "/v1/message/{id}")
def get_message(h, me, mid, query, body):
    m, _ = h.store.message_for(mid, me["id"])
    return h.store.note_json(m, me["id"])

@route("POST", "/v1/message/{id}")
def message_to_thread(h, me, mid, query, body):
    s, body = h.store, body_object(body)
    _, root = s.message_for(mid, me["id"])
    text, url, preview = opt_str(body, "text"), opt_str(body, "url"), opt_str(body, "previewUrl")
    need(text or url, 400, "text or url is required")
    other = root["recipientId"] if root["authorId"] == me["id"] else root["authorId"]
    return s.note_json(s.add_message(me["id"], other, text, url, preview, now_ms(), parent=root["id"]), me["id"])

@route("GET", "/v1/message/{id}/thread")
def thread(h, me, mid, query, body):
    s = h.store
    _, root = s.message_for(mid, me["id"])
    rest = sorted((m for m in s.messages.values() if m["parentId"] == root["id"]), key=lambda m: m["sent"])
    return [s.note_json(m, me["id"]) for m in [root] + rest]

@route("POST", "/v1/message/{id}/report")
def report_message(h, me, mid, query, body):
    m, _ = h.store.message_for(mid, me["id"])
    m["reportedBy"].add(me["id"])
    return {"messageId": m["id"], "reported": True, "reports": len(m["reportedBy"])}


# ---- places, offers, points ------------------------------------------------------------------

@route("PUT", "/v1/place")
def create_places(h, me, query, body):
    s, answered = h.store, []
    fields = ("placeProviderId", "providerPlaceId", "langCode", "latitude", "longitude", "phoneNumber",
              "websiteUri", "priceLevel", "name", "address", "placeTypeIds")
    for item in body_array(body):
        item = body_object(item)
        provider_id = opt_str(item, "providerPlaceId")
        need(provider_id, 400, "providerPlaceId is required")
        place = next((pl for pl in s.places.values() if pl["providerPlaceId"] == provider_id), None)
        if place is None:
            place = {"id": str(uuid.uuid4()), "providerPlaceId": provider_id}
            s.places[place["id"]] = place
        for key in fields:  # what the provider says now fills in what is still unknown
            if item.get(key) not in (None, "", []) and place.get(key) in (None, "", []):
                place[key] = item[key]
        answered.append(s.place_json(place))
    return answered

@route("POST", "/v1/place/ratings")
def place_ratings(h, me, query, body):
    s = h.store
    return {pid: s.rating(pid) for pid in body_array(body) if isinstance(pid, str) and pid in s.places}

@route("POST", "/v1/offers")
def offers_of_places(h, me, query, body):
    s, body = h.store, body_object(body)
    actor_ids = body.get("actorIds", [])
    need(isinstance(actor_ids, list), 400, "actorIds must be an array")
    place_ids = []
    for actor_id in actor_ids:
        for pid in s.resolve_places(actor_id) if isinstance(actor_id, str) else []:
            if pid not in place_ids:
                place_ids.append(pid)
    offset, size = paging(query)
    return page([s.offer_json(o) for o in s.place_offers(place_ids)], offset, size, "data")

@route("GET", "/v1/offers/{partnerId}")
def offers_of_partner(h, me, partner_id, query, body):
    s = h.store
    place_ids = s.resolve_places(partner_id)
    need(place_ids or partner_id in s.people, 404, "no such partner")
    offset, size = paging(query)
    return page([s.offer_json(o) for o in s.place_offers(place_ids)], offset, size, "data")

@route("GET", "/v1/me/awardpoints/current")
def my_points(h, me, query, body):
    s, day_ago = h.store, now_ms() - DAY_MS
    mine = [e for e in s.points if e["personId"] == me["id"]]
    redeemed = [e for e in mine if e["kind"] == "redeem"]
    friends = s.friends_of(me["id"])
    out = {"points": s.balance(me["id"]), "lastUpdated": max((e["time"] for e in mine), default=0),
           "lastRedeemed": -max(redeemed, key=lambda e: e["time"])["delta"] if redeemed else 0,
           "myChange": s.points_change(me["id"], day_ago), "theirValue": 0, "theirChange": 0}
    if friends:
        out["theirValue"] = round(sum(s.balance(f) for f in friends) / len(friends))
        out["theirChange"] = round(sum(s.points_change(f, day_ago) for f in friends) / len(friends))
    return out

@route("POST", "/v1/me/awardpoints/redeem")
def redeem_offer(h, me, query, body):
    s, body = h.store, body_object(body)
    offer = s.offers.get(opt_str(body, "offerId"))
    need(offer is not None, 404, "no such offer")
    actor_id = opt_str(body, "actorId")
    need(actor_id is None or offer["placeId"] in s.resolve_places(actor_id), 404, "that offer is not this partner's")
    need(s.offer_valid(offer), 400, "the offer has expired")
    cost, balance = offer.get("points", 0), s.balance(me["id"])
    need(balance >= cost, 400, f"the offer takes {cost} points, you have {balance}")
    s.add_points(me["id"], -cost, "redeem")
    s.redemptions.append({"personId": me["id"], "offerId": offer["offerId"], "time": now_ms()})
    return {"offerId": offer["offerId"], "redeemed": cost, "points": balance - cost}


# ---- referral codes and images ---------------------------------------------------------------

@route("GET", "/v1/invite")
def invite(h, me, query, body):
    s = h.store
    while not me.get("referralCode"):
        code = "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(6))
        if all(p.get("referralCode") != code for p in s.people.values()):
            me["referralCode"] = code
    return {"code": me["referralCode"]}

@route("POST", "/v1/me/redeemCode")
def redeem_code(h, me, query, body):
    s, body = h.store, body_object(body)
    code = (opt_str(body, "code") or "").strip().upper()
    owner = next((p for p in s.people.values() if code and (p.get("referralCode") or "").upper() == code), None)
    if owner is None or owner["id"] == me["id"] or me["id"] in s.referrals_used:
        return False
    s.referrals_used[me["id"]] = owner["id"]
    s.add_points(me["id"], REFERRAL_BONUS, "referral")
    s.add_points(owner["id"], REFERRAL_BONUS, "referral")
    return True

@route("GET", "/v1/me/pictureApi")
def picture_api(h, me, query, body):
    return {"apiUrlKey": f"{h.base_url()}/uploads/{me['uploadKey']}"}


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        Handler.store = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
