/*
 * Wraps the app's REST endpoints in one process-wide client. Each request method builds a path, an
 * optional query string and a JSON body, then hands them to the inherited request or uploadImage
 * along with a Callback. That Callback's onParse turns the raw JSON object, array or boolean into
 * a model such as Person, Note, Place or PartnerOffer. Its onSuccess and onFailure then pass that
 * value or the error on to the caller's ApiCallback. Most methods first check the access token and
 * return at once when it is empty. The login, registration and token-update methods instead store
 * a new token through setAccessToken once the server reports success.
 */
package com.galvavia.zeroone.api;

import android.net.Uri;
import android.text.TextUtils;

import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.models.ImageLink;
import com.galvavia.zeroone.models.ListEntities;
import com.galvavia.zeroone.models.MyPoints;
import com.galvavia.zeroone.models.MyRating;
import com.galvavia.zeroone.models.NeighborMet;
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.models.PartnerOffer;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.models.PersonSettings;
import com.galvavia.zeroone.models.Place;
import com.galvavia.zeroone.models.RateAbility;
import com.galvavia.zeroone.models.RatingReport;
import com.galvavia.zeroone.models.ReferralCode;
import com.galvavia.zeroone.services.LoggerService;
import com.galvavia.zeroone.utils.JsonHelper;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PreferencesUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api extends ApiBase {
    /**
     * Log tag used by the methods that only log failures, such as updateAccessToken and
     * logNeighbors.
     */
    public static final String TAG = "Api";

    /**
     * Volatile so that a thread reading a non-null value in getInstance sees a fully constructed
     * Api, which the unlocked first check depends on.
     */
    private static volatile Api mInstance;
    /**
     * Double-checked locking. The unlocked null test skips the monitor on every call after the
     * first, and the second test inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static Api getInstance() {
        if (mInstance == null) {
            synchronized(Api.class) {
                if (mInstance == null) {
                    mInstance = new Api();
                }
            }
        }
        return mInstance;
    }

    /**
     * Private so the only way to get an Api is getInstance, which keeps one shared client.
     */
    private Api() {}

    /**
     * Fetches the signed-in user's profile. With no access token the method returns without
     * calling either callback method, so a caller waiting on the callback gets no answer at all.
     */
    public void getPerson(final ApiCallback<Person> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        super.request(GET, "/v1/me", new Callback<Person, JSONObject>() {
            @Override
            public Person onParse(JSONObject response) throws JSONException {
                return Person.fromJSON(response);
            }

            @Override
            public void onSuccess(Person person) {
                callback.onSuccess(person);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    public void getPersonSettings(final ApiCallback<PersonSettings> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        // Same GET path as getPerson; only the parser differs, reading the response as settings
        // instead of a profile.
        super.request(GET, "/v1/me", new Callback<PersonSettings, JSONObject>() {
            @Override
            public PersonSettings onParse(JSONObject response) throws JSONException {
                return PersonSettings.fromJSON(response);
            }

            @Override
            public void onSuccess(PersonSettings personSettings) {
                callback.onSuccess(personSettings);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Posts the given settings object as the body and hands back the settings parsed from the
     * server's reply rather than the object that was sent, so the caller sees whatever the server
     * stored.
     */
    public void updatePersonSettings(PersonSettings settings, final ApiCallback<PersonSettings> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        super.request(POST, "/v1/me", settings, new Callback<PersonSettings, JSONObject>() {
            @Override
            public PersonSettings onParse(JSONObject response) throws JSONException {
                return PersonSettings.fromJSON(response);
            }

            @Override
            public void onSuccess(PersonSettings personSettings) {
                callback.onSuccess(personSettings);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Registers or signs in with a Facebook token and has no access-token guard, since it runs
     * before the app has a token of its own. The expiration is sent as epoch milliseconds, and a
     * null expirationDate throws NullPointerException before any request is made.
     */
    public void registerFacebookAccount(final String accessToken, Date expirationDate, final ApiCallback<Person> callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessToken", accessToken);
        params.put("accessTokenExpiration", expirationDate.getTime());

        super.request(PUT, "/v1/me", new JSONObject(params), new Callback<Person, JSONObject>() {
            @Override
            public Person onParse(JSONObject response) throws JSONException {
                return Person.fromJSON(response);
            }

            @Override
            public void onSuccess(Person person) {
                // The Facebook token becomes the stored access token only after the server accepts
                // it; on failure the stored token is left as it was.
                setAccessToken(accessToken);
                callback.onSuccess(person);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Fire-and-forget token refresh with no caller callback. On success the new token replaces the
     * stored one; on failure only a log entry is written and the old token stays in use.
     */
    public void updateAccessToken(final String accessToken, Date expirationDate) {
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("accessToken", accessToken);
        params.put("accessTokenExpiration", expirationDate.getTime());

        // Callback<Object, Object> with an onParse that returns null, because only whether the
        // call succeeded matters here.
        super.request(POST, "/v1/me/access-token", new JSONObject(params), new Callback<Object, Object>() {
            @Override
            public Object onParse(Object response) throws JSONException {
                return null;
            }

            @Override
            public void onSuccess(Object response) {
                setAccessToken(accessToken);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    /**
     * Logs into a business account with email and password. The token is read from the "token"
     * field of the reply, unlike loginViaSms, which reads "accessToken".
     */
    public void loginBusinessAccount(String login, String password, final ApiCallback<Account> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("Email", login);
        params.put("Password", password);

        super.request(POST, "/v1/business/Login", new JSONObject(params), new Callback<String, JSONObject>() {
            @Override
            public String onParse(JSONObject response) throws JSONException {
                return JsonHelper.getString(response, "token");
            }

            @Override
            public void onSuccess(String accessToken) {
                // An empty or missing token still counts as success but yields a null Account, so
                // callers must check for null rather than rely on onFailure.
                Account account = null;
                if (!TextUtils.isEmpty(accessToken)) {
                    setAccessToken(accessToken);

                    account = new Account();
                    account.setAccessToken(accessToken);
                    // Marks the account as a company account, which loginViaSms does not do.
                    account.setCompany(true);
                }

                callback.onSuccess(account);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Phone login or registration. The phone number is always sent, while the confirmation code
     * and name are added only when non-empty, so one method covers calls with or without them.
     */
    public void loginViaSms(String phone, String smsCode, String name, final ApiCallback<Account> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phone);
        if (!TextUtils.isEmpty(smsCode))
            params.put("confirmationCode", smsCode);
        if (!TextUtils.isEmpty(name))
            params.put("name", name);

        super.request(POST, "/v1/me/registerPhone", new JSONObject(params), new Callback<String, JSONObject>() {
            @Override
            public String onParse(JSONObject response) throws JSONException {
                return JsonHelper.getString(response, "accessToken");
            }

            @Override
            public void onSuccess(String accessToken) {
                // As in loginBusinessAccount, an empty token leads to onSuccess(null) with nothing
                // stored; a non-empty token is saved before the Account is handed back.
                Account account = null;
                if (!TextUtils.isEmpty(accessToken)) {
                    setAccessToken(accessToken);
                    account = new Account();
                    account.setAccessToken(accessToken);
                }

                callback.onSuccess(account);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    public void getFriends(final ApiCallback<List<Person>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        // The response is a JSON array, hence the JSONArray type parameter and
        // Person.fromJSONArray.
        super.request(GET, "/v1/me/friends", new Callback<List<Person>, JSONArray>() {
            @Override
            public List<Person> onParse(JSONArray response) throws JSONException {
                return Person.fromJSONArray(response);
            }

            @Override
            public void onSuccess(List<Person> persons) {
                callback.onSuccess(persons);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Sends only the ids of the met neighbors, in the TreeSet's iteration order, and returns their
     * expanded Person records. Entries the set's ordering treats as equal are already collapsed
     * into one, so no id is sent twice for them.
     */
    public void expandNeighbors(TreeSet<NeighborMet> neighbors, final ApiCallback<List<Person>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONArray neighborsJson = new JSONArray();
        for (NeighborMet neighbor: neighbors) {
            neighborsJson.put(neighbor.id);
        }

        super.request(POST, "/v1/me/neighbors", neighborsJson, new Callback<List<Person>, JSONArray>() {
            @Override
            public List<Person> onParse(JSONArray response) throws JSONException {
                return Person.fromJSONArray(response);
            }

            @Override
            public void onSuccess(List<Person> persons) {
                callback.onSuccess(persons);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Same path and body as expandNeighbors, but the reply is discarded and a failure is only
     * logged, so this suits background reporting where no caller waits.
     */
    public void logNeighbors(TreeSet<NeighborMet> neighbors) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONArray neighborsJson = new JSONArray();
        for (NeighborMet neighbor: neighbors) {
            neighborsJson.put(neighbor.id);
        }

        super.request(POST, "/v1/me/neighbors", neighborsJson, new Callback<Object, Object>() {
            @Override
            public Object onParse(Object response) throws JSONException { return null; }
            @Override
            public void onSuccess(Object o) { }

            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    public void getMyRating(final ApiCallback<MyRating> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        super.request(GET, "/v1/me/rating", new Callback<MyRating, JSONObject>() {
            @Override
            public MyRating onParse(JSONObject response) throws JSONException {
                return MyRating.fromJSON(response);
            }

            @Override
            public void onSuccess(MyRating myRating) {
                callback.onSuccess(myRating);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Builds a query string by hand. For example, periodId 4 and reports [1, 2] give
     * "/v1/me/rating/report?period_id=4&reports=1,2", and an empty list gives "reports=" with
     * nothing after it.
     */
    public void getRatingReport(int periodId, List<Integer> reports, final ApiCallback<RatingReport> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        String reportsStr = TextUtils.join(",", reports);
        String url = "/v1/me/rating/report" + "?period_id=" + periodId + "&reports=" + reportsStr;
        super.request(GET, url, new Callback<RatingReport, JSONObject>() {
            @Override
            public RatingReport onParse(JSONObject response) throws JSONException {
                return RatingReport.fromJSON(response);
            }

            @Override
            public void onSuccess(RatingReport ratingReport) {
                callback.onSuccess(ratingReport);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * A null list or persons without an id still produce a request, with an empty or shorter id
     * array. The reply is an object keyed by person id.
     */
    public void getPersonsRatings(List<Person> persons, final ApiCallback<HashMap<String, Integer>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONArray array = new JSONArray();
        if (persons != null) {
            for (Person p: persons) {
                String id = p.getId();
                if (!TextUtils.isEmpty(id))
                    array.put(id);
            }
        }

        super.request(POST, "/v1/person/ratings", array, new Callback<HashMap<String, Integer>, JSONObject>() {
            @Override
            public HashMap<String, Integer> onParse(JSONObject response) throws JSONException {
                HashMap<String, Integer> result = new HashMap<>();
                // Copies every key of the reply into the map. getInt throws JSONException if a
                // value cannot be read as an int, which aborts the whole parse instead of skipping
                // that one entry.
                Iterator<String> iterator = response.keys();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    int rating = response.getInt(id);
                    result.put(id, rating);
                }

                return result;
            }

            @Override
            public void onSuccess(HashMap<String, Integer> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Builds the rating body. value and showEval are always present, while message and the two
     * photo URLs are added only when non-empty. person must be non-null, since its id is put into
     * the path.
     */
    public void ratePerson(Person person, String notePhotoLink, String notePreviewPhotoLink, int ratingValue, Boolean shareNote, String noteText, final ApiCallback<Object> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("value", ratingValue);
        params.put("showEval", shareNote);
        if (!TextUtils.isEmpty(noteText)) {
            params.put("message", noteText);
        }
        if (!TextUtils.isEmpty(notePhotoLink)) {
            params.put("mediaMessageUrl", notePhotoLink);
        }
        if (!TextUtils.isEmpty(notePreviewPhotoLink)) {
            params.put("previewMediaMessageUrl", notePreviewPhotoLink);
        }

        // The id is concatenated into the path as it is, without URL encoding.
        String url = "/v1/person/" + person.getId() + "/rate";
        super.request(POST, url, new JSONObject(params), new Callback<Object, Object>() {
            @Override
            public Object onParse(Object response) throws JSONException {
                return null;
            }

            @Override
            public void onSuccess(Object object) {
                callback.onSuccess(object);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Registers the device's push token; the fixed "os" value is sent on every call.
     */
    public void updatePushToken(final String pushToken, final ApiCallback<Object> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        Map<String, Object> params = new HashMap<>();
        params.put("pushToken", pushToken);
        params.put("os", 0);

        super.request(POST, "/v1/me/push-token", new JSONObject(params), new Callback<Object, Object>() {

            @Override
            public Object onParse(Object response) throws JSONException {
                return null;
            }

            @Override
            public void onSuccess(Object response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Uploads buffered log entries together with the device UUID. A JSONException while building
     * the body reports onFailure and returns before any request is made.
     */
    public void sendLogs(List<LoggerService.ItemLog> logs, final ApiCallback<Object> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONObject data = new JSONObject();
        JSONArray jsonLogs = new JSONArray();
        try {
            // jsonLogs is attached before it is filled; this works because org.json's put stores
            // the array object itself, so entries added in the loop below still end up in data.
            data.put("logs", jsonLogs);
            data.put("device", PreferencesUtils.getDeviceUUID());

            for (LoggerService.ItemLog log: logs) {
                JSONObject json = new JSONObject();
                json.put("time", log.getTime());
                json.put("tag", log.getTag());
                json.put("level", log.getLevel());
                json.put("message", log.getMessage());
                // The error field is left out entirely for entries without one instead of being
                // sent empty.
                if (!TextUtils.isEmpty(log.getError()))
                    json.put("error", log.getError());
                jsonLogs.put(json);
            }
        } catch (JSONException e) {
            callback.onFailure(e);
            return;
        }

        super.request(POST, "/v1/log", data, new Callback<Object, Object>() {

            @Override
            public Object onParse(Object response) throws JSONException {
                return null;
            }

            @Override
            public void onSuccess(Object response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Paged user search. The first page is requested with an empty or null pageToken, which leaves
     * the "token" field out of the body; later pages pass the token the server returned.
     */
    public void searchUsers(String searchTerm, int pageSize, String pageToken, final ApiCallback<ListEntities<Person>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONObject params = new JSONObject();
        try {
            params.put("term", searchTerm);
            params.put("pageSize", pageSize);
            if (!TextUtils.isEmpty(pageToken))
                params.put("token", pageToken);
        } catch (JSONException e) {
            callback.onFailure(e);
            return;
        }

        super.request(POST, "/v1/person/searchAll", params, new Callback<ListEntities<Person>, JSONObject>() {
            @Override
            public ListEntities<Person> onParse(JSONObject response) throws JSONException {
                return Person.fromJsonAsListPersons(response);
            }

            @Override
            public void onSuccess(ListEntities<Person> persons) {
                callback.onSuccess(persons);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Posts an empty JSON object as the body and returns the raw reply without turning it into a
     * model.
     */
    public void reportAboutImproperMessage(String messageId, final ApiCallback<JSONObject> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        super.request(POST, "/v1/message/" + messageId + "/report",
                new JSONObject(), new Callback<JSONObject, JSONObject>() {

            @Override
            public JSONObject onParse(JSONObject response) throws JSONException {
                return response;
            }

            @Override
            public void onSuccess(JSONObject json) {
                callback.onSuccess(json);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Replies within a message thread by id. recipientId is added only when receiverId is
     * non-null, so an empty string would still be sent.
     */
    public void replyToMessage(String id, String content, String receiverId,
                                                final ApiCallback<Note> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONObject params = new JSONObject();
        try {
            params.put("text", content);
            params.put("parentId", id);
            if (receiverId != null) {
                params.put("recipientId", receiverId);
            }
        } catch (JSONException e) {
            callback.onFailure(e);
            return;
        }

        super.request(POST, "/v1/message", params, new Callback<Note, JSONObject>() {
            @Override
            public Note onParse(JSONObject response) throws JSONException {
                return Note.fromJSON(response);
            }

            @Override
            public void onSuccess(Note note) {
                callback.onSuccess(note);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Posts to the thread's own path; only the text goes in the body, unlike replyToMessage, which
     * names the parent in the body.
     */
    public void sendMessageToThread(String id, String content,
                                    final ApiCallback<Note> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONObject params = new JSONObject();
        try {
            params.put("text", content);
        } catch (JSONException e) {
            callback.onFailure(e);
            return;
        }

        super.request(POST, "/v1/message/" + id, params, new Callback<Note, JSONObject>() {
            @Override
            public Note onParse(JSONObject response) throws JSONException {
                return Note.fromJSON(response);
            }

            @Override
            public void onSuccess(Note note) {
                callback.onSuccess(note);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Unlike replyToMessage, this always sends url and previewUrl, using "" when no photo is
     * given.
     */
    public void sendPrivateMessage(String receiverId, String content, String photoLink, String photoThumbnail,
                                   final ApiCallback<Note> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;


        JSONObject params = new JSONObject();
        try {
            params.put("recipientId", receiverId);
            params.put("text", content);
            params.put("url", (photoLink != null) ? photoLink : "");
            params.put("previewUrl", (photoThumbnail != null) ? photoThumbnail : "");
        } catch (JSONException e) {
            callback.onFailure(e);
            return;
        }

        super.request(POST, "/v1/message", params, new Callback<Note, JSONObject>() {
            @Override
            public Note onParse(JSONObject response) throws JSONException {
                return Note.fromJSON(response);
            }

            @Override
            public void onSuccess(Note note) {
                callback.onSuccess(note);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * The try block covers both building the array and issuing the request, so a JSONException
     * from any Place.toJSON reports onFailure and no request is sent.
     */
    public void createPlaces(List<Place> checkedPlaces, final ApiCallback<List<Place>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        try {
            JSONArray jsonPlaces = new JSONArray();
            for (Place p: checkedPlaces) {
                jsonPlaces.put(p.toJSON());
            }

            super.request(PUT, "/v1/place", jsonPlaces, new Callback<List<Place>, JSONArray>() {
                @Override
                public List<Place> onParse(JSONArray response) throws JSONException {
                    return Place.fromJSONArray(response);
                }

                @Override
                public void onSuccess(List<Place> places) {
                    callback.onSuccess(places);
                }

                @Override
                public void onFailure(Exception e) {
                    callback.onFailure(e);
                }
            });
        } catch (JSONException e) {
            callback.onFailure(e);
        }
    }

    /**
     * Sends place ids as they are, with no empty check unlike getPersonsRatings, and reads back a
     * map of place id to rating. A null places list throws before any request.
     */
    public void getPlacesRatings(List<Place> places, final ApiCallback<HashMap<String, Integer>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONArray params = new JSONArray();
        for (Place place: places) {
            params.put(place.getId());
        }

        super.request(POST, "/v1/place/ratings", params, new Callback<HashMap<String, Integer>, JSONObject>() {
            @Override
            public HashMap<String, Integer> onParse(JSONObject response) throws JSONException {
                HashMap<String, Integer> result = new HashMap<>();

                // Same parsing as in getPersonsRatings: one entry per key, and a value that is not
                // an int fails the whole parse.
                Iterator<String> iterator = response.keys();
                while (iterator.hasNext()) {
                    String placeId = iterator.next();
                    int placeRating = response.getInt(placeId);
                    result.put(placeId, placeRating);
                }
                return result;
            }

            @Override
            public void onSuccess(HashMap<String, Integer> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Paged note list. The token is URL-encoded because it goes into the query string; for
     * example, "a b/c" becomes "a+b%2Fc", giving "/v1/message/list?pageSize=20&token=a+b%2Fc" for
     * a page size of 20. A null token leaves "token=" empty.
     */
    public void getNotes(int pageSize, String pageToken, final ApiCallback<ListEntities<Note>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        String token = "";
        if (pageToken != null) {
            try {
                // UTF-8 support is required of every Java platform, so the empty catch below is
                // not expected to run; if it did, token would stay "".
                token = URLEncoder.encode(pageToken, "utf-8");
            } catch (UnsupportedEncodingException e) {}
        }
        String url = "/v1/message/list" + "?pageSize=" + pageSize + "&token=" + token;
        super.request(GET, url, new Callback<ListEntities<Note>, JSONObject>() {
            @Override
            public ListEntities<Note> onParse(JSONObject response) throws JSONException {
                return Note.fromJsonAsListNotes(response);
            }

            @Override
            public void onSuccess(ListEntities<Note> objects) {
                callback.onSuccess(objects);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * The reply is a bare array of notes in the thread, unlike getNotes, which returns a paged
     * ListEntities.
     */
    public void getNotesInThread(String id, final ApiCallback<List<Note>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;
        String notesUrl = "/v1/message/" + id + "/thread";

        super.request(GET, notesUrl, new Callback<List<Note>, JSONArray>() {
            @Override
            public List<Note> onParse(JSONArray response) throws JSONException {
                return Note.fromJSONArray(response);
            }

            @Override
            public void onSuccess(List<Note> objects) {
                callback.onSuccess(objects);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    public void getNote(String id, final ApiCallback<Note> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;
        String noteUrl = "/v1/message/" + id;

        super.request(GET, noteUrl, new Callback<Note, JSONObject>() {
            @Override
            public Note onParse(JSONObject response) throws JSONException {
                return Note.fromJSON(response);
            }

            @Override
            public void onSuccess(Note note) {
                callback.onSuccess(note);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Uses GET on the same path that ratePerson posts to, so this reads whether a rating is
     * allowed without submitting one.
     */
    public void checkRateAbility(String personId, final ApiCallback<RateAbility> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        String url = "/v1/person/" + personId + "/rate";
        super.request(GET, url, new Callback<RateAbility, JSONObject>() {
            @Override
            public RateAbility onParse(JSONObject response) throws JSONException {
                return RateAbility.fromJSON(response);
            }

            @Override
            public void onSuccess(RateAbility rateAbility) {
                callback.onSuccess(rateAbility);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Reads the current award-point balance; redeem spends points through the awardpoints path as
     * well.
     */
    public void getMyPoints(final ApiCallback<MyPoints> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        super.request(GET, "/v1/me/awardpoints/current", new Callback<MyPoints, JSONObject>() {
            @Override
            public MyPoints onParse(JSONObject response) throws JSONException {
                return MyPoints.fromJSON(response);
            }

            @Override
            public void onSuccess(MyPoints myPoints) {
                callback.onSuccess(myPoints);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * partnerId goes into the path unencoded, while the page token is URL-encoded as in getNotes.
     */
    public void getPartnerOffers(String partnerId, int pageSize, String pageToken, final ApiCallback<ListEntities<PartnerOffer>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        String token = "";
        if (pageToken != null) {
            try {
                token = URLEncoder.encode(pageToken, "utf-8");
            } catch (UnsupportedEncodingException e) {}
        }
        String offersUrl = "/v1/offers/" + partnerId + "?pageSize=" + pageSize + "&token=" + token;
        super.request(GET, offersUrl, new Callback<ListEntities<PartnerOffer>, JSONObject>() {
            @Override
            public ListEntities<PartnerOffer> onParse(JSONObject response) throws JSONException {
                return PartnerOffer.fromJsonAsListPartnerOffers(response);
            }

            @Override
            public void onSuccess(ListEntities<PartnerOffer> partnerOffers) {
                callback.onSuccess(partnerOffers);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Sends each place's provider place id, not its own id, as the actor ids in the body, while
     * the page size and token go in the query string.
     */
    public void getPromo(List<Place> places, int pageSize, String pageToken, final ApiCallback<ListEntities<PartnerOffer>> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONArray ids = new JSONArray();
        for (Place place: places) {
            ids.put(place.getProviderPlaceId());
        }
        JSONObject params = new JSONObject();
        try {
            params.put("actorIds", ids);
        } catch (JSONException e) {
        }

        // Same token encoding as getNotes: null becomes an empty token and other values are
        // URL-encoded as UTF-8.
        String token = "";
        if (pageToken != null) {
            try {
                token = URLEncoder.encode(pageToken, "utf-8");
            } catch (UnsupportedEncodingException e) {}
        }
        String urlToRequest = "/v1/offers?pageSize=" + pageSize + "&token=" + token;
        super.request(POST, urlToRequest, params, new Callback<ListEntities<PartnerOffer>, JSONObject>() {
            @Override
            public ListEntities<PartnerOffer> onParse(JSONObject response) throws JSONException {
                return PartnerOffer.fromJsonAsListPartnerOffers(response);
            }

            @Override
            public void onSuccess(ListEntities<PartnerOffer> listEntities) {
                callback.onSuccess(listEntities);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * A JSONException while building the body is only printed and the request is still sent with
     * whatever fields were added before it.
     */
    public void redeem(String providerPlaceId, String offerId, final ApiCallback<Object> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONObject params = new JSONObject();
        try {
            params.put("actorId", providerPlaceId);
            params.put("offerId", offerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is ignored: onParse returns null and onSuccess forwards whatever value the
        // base callback supplies.
        super.request(POST, "/v1/me/awardpoints/redeem", params, new Callback<Object, JSONObject>() {
            @Override
            public Object onParse(JSONObject response) throws JSONException {
                return null;
            }

            @Override
            public void onSuccess(Object response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Fetches this user's referral code, parsed by ReferralCode.fromJSON.
     */
    public void getReferralCode(final ApiCallback<ReferralCode> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        super.request(GET, "/v1/invite", new Callback<ReferralCode, JSONObject>() {
            @Override
            public ReferralCode onParse(JSONObject response) throws JSONException {
                return ReferralCode.fromJSON(response);
            }

            @Override
            public void onSuccess(ReferralCode referralCode) {
                callback.onSuccess(referralCode);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Has no access-token guard, so it can run before login. The reply is typed directly as a
     * Boolean and passed through as it is.
     */
    public void checkFbUser(String id, final ApiCallback<Boolean> callback) {
        String url = "/v1/person/checkUserActivated/fb/" + id;
        super.request(GET, url, new Callback<Boolean, Boolean>() {
            @Override
            public Boolean onParse(Boolean response) throws JSONException {
                return response;
            }

            @Override
            public void onSuccess(Boolean response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Like redeem, a JSONException while building the body is printed and the request still goes
     * out. The server's boolean reply is forwarded unchanged.
     */
    public void redeemReferralCode(String referralCode, final ApiCallback<Boolean> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        JSONObject params = new JSONObject();
        try {
            params.put("code", referralCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        super.request(POST, "/v1/me/redeemCode", params, new Callback<Boolean, Boolean>() {
            @Override
            public Boolean onParse(Boolean response) throws JSONException {
                return response;
            }

            @Override
            public void onSuccess(Boolean response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Fetches the image storage location as an ImageLink; its path is what uploadImage expects as
     * imageLinkPath.
     */
    public void getImageBucketUrl(final ApiCallback<ImageLink> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        super.request(GET, "/v1/me/pictureApi", new Callback<ImageLink, JSONObject>() {
            @Override
            public ImageLink onParse(JSONObject response) throws JSONException {
                return ImageLink.fromJSON(response);
            }

            @Override
            public void onSuccess(ImageLink imageLink) {
                callback.onSuccess(imageLink);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Uploads a local file to a storage path. The upload URI is the link path plus the local
     * file's name; for example, "bucket/user" and "/storage/pics/photo.jpg" give
     * "bucket/user/photo.jpg".
     */
    public void uploadImage(String imageLinkPath, String imageLocalPath, final ApiCallback<String> callback) {
        if (TextUtils.isEmpty(getAccessToken())) return;

        String localFileName = Uri.parse(imageLocalPath).getLastPathSegment();
        // appendEncodedPath adds the name as an already-encoded segment, inserting a "/" separator
        // as needed; the final URI is also what the caller receives on success.
        final Uri uploadUri = Uri.parse(imageLinkPath).buildUpon().appendEncodedPath(localFileName).build();

        super.uploadImage(PUT, uploadUri.toString(), imageLocalPath, new Callback<String, JSONObject>() {
            // The upload reply is not parsed; onParse returns null because the result comes from
            // uploadUri instead.
            @Override
            public String onParse(JSONObject response) throws JSONException {
                return null;
            }

            @Override
            public void onSuccess(String s) {
                // Pass-through the upload uri
                callback.onSuccess(uploadUri.toString());
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Callbacks
    ///////////////////////////////////////////////////////////////////////////

    public interface ApiCallback<U> {
        /**
         * Receives the parsed result. It can be null, for example from the login methods when the
         * server returns no token, so implementations must allow for it.
         */
        void onSuccess(U object);
        /**
         * Receives network, server or parsing errors. It is not called when a method returns early
         * because there is no access token.
         */
        void onFailure(Exception e);
    }
}
