/*
 * Covers the settings screen in three tests. The first checks privacy choices loaded from and
 * saved to the stub server, the recognizer's language list and the stored choice, and sharing
 * zipped logs by tapping the version. The second checks the language list when the recognizer
 * gives no preference, and the third checks that a click made after loading failed sends nothing.
 * answerLanguageDetails registers a receiver that answers the ordered language-details broadcast
 * with a fixed list and an optional preference, and it must be registered before the screen is
 * built. selected() tells a chosen button by the drawable resource its background came from.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.Spinner;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.utils.PreferencesUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public StubServer server = new StubServer();

    /**
     * Set by each test before selected() is called, since that helper reads views from it.
     */
    private SettingsActivity activity;

    @Test
    public void privacyLoadsAndSavesLanguagesListAndLogsAreShared() throws Exception {
        StubServer.login("token-anna");
        // Stores known privacy values on the server before the screen loads them; the asserts
        // below name the buttons these values select.
        StubServer.call("POST", "/v1/me", "token-anna", "{\"showRate\":2,\"showEval\":3,\"allowRate\":2}");
        // Registered before the screen is built, so the broadcast the screen sends on start gets
        // an answer.
        answerLanguageDetails("en-US");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The friends button turning selected marks the loaded values as applied.
        StubServer.await(() -> selected(R.id.btn_smr_friends));
        assertTrue(selected(R.id.btn_hir_no_one) && selected(R.id.btn_allow_rate_friends));
        assertTrue(!selected(R.id.btn_smr_everyone) && !selected(R.id.btn_hir_everyone));

        // Each click sends one save, and each save is awaited, with the progress dialog gone,
        // before the next click.
        int[] buttons = {R.id.btn_smr_strangers, R.id.btn_hir_everyone, R.id.btn_allow_rate_everyone};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // For i = 0 the log must show 2 saves, the seed and this click; for i = 2 it must show
            // 4.
            int saves = i + 2; // the first is this test's own
            // The progress dialog holds the screen until the server's answer is applied.
            StubServer.await(() -> server.output().stream().filter(l -> l.startsWith("POST /api/v1/me 200")).count() == saves
                    && !ShadowDialog.getLatestDialog().isShowing());
        }
        // Read back from the server, so the values come from the saves and not from the screen.
        JSONObject me = new JSONObject(StubServer.call("GET", "/v1/me", "token-anna", null));
        assertEquals(1, me.getInt("showRate"));
        assertEquals(0, me.getInt("showEval"));
        assertEquals(10, me.getInt("allowRate"));
        assertTrue(selected(R.id.btn_smr_strangers) && selected(R.id.btn_allow_rate_everyone) && !selected(R.id.btn_smr_friends));

        // The recognizer's languages that languages.json names, its preference selected.
        Spinner languages = activity.findViewById(R.id.sp_languages);
        // The adapter is set only after the broadcast answer arrives, hence the wait.
        StubServer.await(() -> languages.getAdapter() != null);
        // Three codes are answered but only two entries show, Deutsch and English (US); pl-PL is
        // left out.
        assertEquals(2, languages.getCount());
        assertEquals("Deutsch", languages.getItemAtPosition(0).toString());
        assertEquals("English (US)", languages.getSelectedItem().toString());
        // Selecting Deutsch stores de-DE. The write goes through the spinner's listener, so it is
        // awaited.
        languages.setSelection(0);
        StubServer.await(() -> "de-DE".equals(PreferencesUtils.getLanguageRecognition()));

        // Tapping the version zips files/logs and offers the zip through the FileProvider.
        File logs = new File(activity.getFilesDir(), "logs");
        // The log file is written only now, so the zip made on the tap includes it.
        logs.mkdirs();
        try (FileWriter out = new FileWriter(new File(logs, "2026-01-01.log"))) {
            out.write("a line");
        }
        activity.findViewById(R.id.tv_app_version_value).performClick();
        // peek leaves the intent in place for getNextStartedActivity to take on the next line.
        StubServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        // The uri's authority must equal the FileProvider authority the app declares, or the
        // receiving app cannot open the uri.
        assertEquals("ai.z1.fileprovider", zip.getAuthority());
        assertEquals("/files/logs.zip", zip.getPath()); // files-path "files" is getFilesDir()
        List<String> entries = new ArrayList<>();
        // The zip is read from the files directory, where the share uri's path points.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(activity.getFilesDir(), "logs.zip")))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        // The entry keeps its logs/ folder prefix. The entry list is the failure message, so a
        // wrong name shows.
        assertTrue(entries.toString(), entries.contains("logs/2026-01-01.log"));
    }

    @Test
    public void languagesListWhenTheRecognizerGivesNoPreference() throws Exception {
        // A fresh install (no stored language) and a recognizer that answers only its languages.
        StubServer.login("token-anna");
        // No preference is put into the answer, as on a fresh install.
        answerLanguageDetails(null);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner languages = activity.findViewById(R.id.sp_languages);
        StubServer.await(() -> languages.getAdapter() != null);
        assertEquals(2, languages.getCount());
        // With no preference, the first shown language, Deutsch, is selected and then stored as
        // de-DE.
        assertEquals("Deutsch", languages.getSelectedItem().toString());
        StubServer.await(() -> "de-DE".equals(PreferencesUtils.getLanguageRecognition()));
    }

    @Test
    public void aClickBeforeTheSettingsLoadedSendsNothing() throws Exception {
        StubServer.login("token-anna");
        // Seeded as in the first test, so the expected values below are known.
        StubServer.call("POST", "/v1/me", "token-anna", "{\"showRate\":2,\"showEval\":3,\"allowRate\":2}");
        answerLanguageDetails("en-US");
        // Loading fails (the server refuses the token), then a later request would pass.
        Api.getInstance().setAccessToken("token-expired");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The 401 is awaited and its answer handled before the token is put back, so loading has
        // really failed.
        StubServer.await(() -> server.served("GET /api/v1/me 401"));
        StubServer.awaitAnswers();
        // With a valid token again, any save the click sent would succeed and change the stored
        // values.
        Api.getInstance().setAccessToken("token-anna");

        activity.findViewById(R.id.btn_smr_everyone).performClick();
        StubServer.awaitAnswers();
        JSONObject me = new JSONObject(StubServer.call("GET", "/v1/me", "token-anna", null));
        // The stored values still equal the seed, so the click sent no save.
        assertEquals(2, me.getInt("showRate"));
        assertEquals(3, me.getInt("showEval"));
        assertEquals(2, me.getInt("allowRate"));
    }

    /** Answers the ordered broadcast as the speech app does. */
    private static void answerLanguageDetails(String preference) {
        // Registered on the application context and never unregistered, so it answers every such
        // broadcast for the rest of the test.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates the result bundle when none exists, so both puts
                // land in the same bundle.
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
                        new ArrayList<>(Arrays.asList("pl-PL", "de-DE", "en-US")));
                // The preference is left out when null, which gives an answer with languages only.
                if (preference != null) getResultExtras(true).putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, preference);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
    }

    private boolean selected(int id) {
        // A button counts as selected when its background was created from radio_button_selected.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.radio_button_selected;
    }
}
