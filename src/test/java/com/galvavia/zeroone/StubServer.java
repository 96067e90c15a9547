package com.galvavia.zeroone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.utils.PreferencesUtils;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the server stand-in (stubs/server) for each test with its seeded state, on the address
 * that the build gives BuildConfig.API_URL, and stops it afterwards.
 */
public class StubServer extends ExternalResource {
    private final List<String> mOutput = new CopyOnWriteArrayList<>();
    private Process mProcess;

    @Override
    protected void before() throws Throwable {
        // FileProvider keeps the roots it resolved for an earlier test's folders; each test has new ones.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The Api outlives a test: requests of an earlier one, whose answers its main looper never
        // handled, would stay in its queue.
        Set<?> current = currentRequests();
        synchronized (current) {
            current.clear();
        }
        URL url = new URL(BuildConfig.API_URL);
        mProcess = new ProcessBuilder("python3", "stubs/server/server.py", String.valueOf(url.getPort()))
                .redirectErrorStream(true).start();
        CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(mProcess.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    mOutput.add(line);
                    if (line.startsWith("listening")) listening.countDown();
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (!listening.await(20, TimeUnit.SECONDS)) throw new IllegalStateException("server stand-in did not start: " + mOutput);
    }

    @Override
    protected void after() {
        mProcess.destroy();
        try {
            mProcess.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /** Lines the server printed, one a request ("POST /api/v1/me 200") besides its own messages. */
    public List<String> output() {
        return mOutput;
    }

    /** Whether the server has answered a request whose line starts with this, e.g. "POST /api/v1/log". */
    public boolean served(String requestStart) {
        // The server prints a request's line before it answers; the line may still be on its way here.
        for (int tries = 0; tries < 50; tries++) {
            for (String line : mOutput) if (line.startsWith(requestStart)) return true;
            sleep();
        }
        return false;
    }

    /** The last SMS code the server "sent" to this number. */
    public String smsCode(String phone) {
        String code = null;
        Pattern pattern = Pattern.compile("SMS code for \\+?" + Pattern.quote(phone.replace("+", "")) + ": (\\d+)");
        for (String line : mOutput) {
            Matcher m = pattern.matcher(line);
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    /** Calls the server directly, as another user of it would, and answers the body. */
    public static String call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.API_URL + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean ok = connection.getResponseCode() < 400;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ok ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) text.append(line);
            return text.toString();
        }
    }

    /** Saves the account of a seeded person as a login does, e.g. login("token-anna"). */
    public static Account login(String token) throws Exception {
        Person person = Person.fromJSON(new JSONObject(call("GET", "/v1/me", token, null)));
        Account account = Account.fromPersonAndAccessToken(person, token, new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
        PreferencesUtils.setAccount(account);
        Api.getInstance().setAccessToken(token);
        return account;
    }

    /** Runs the main looper until the condition holds, as answers from the server arrive. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            sleep();
        }
    }

    /** Runs the main looper until every request the app has sent is answered and its answer handled. */
    public static void awaitAnswers() {
        Set<?> current = currentRequests();
        await(() -> {
            synchronized (current) {
                return current.isEmpty();
            }
        });
    }

    private static Set<?> currentRequests() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(Api.getInstance(), "mRequestQueue"), "mCurrentRequests");
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
