/*
 * Follows a vote push from its arrival to the main screen's dialog. openVotePush() logs in, feeds
 * a RemoteMessage to ZeroOneGcmListenerService, takes the content intent of the notification it
 * posts, and builds MainActivity from that intent with location granted and both services bound.
 * The dialog shows the push message; its positive button opens ReplyMessageFragment and its
 * negative button reports the message. Results are checked on the server, through the vote's
 * thread read with token-dawid or through the report request's log line.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.fragments.ReplyMessageFragment;
import com.galvavia.zeroone.services.BleService;
import com.galvavia.zeroone.services.LocationService;
import com.galvavia.zeroone.services.ZeroOneGcmListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPushTest {
    /** Dawid's vote for Anna, with its message. */
    private static final String VOTE = "0e55a9e1-0000-4000-8000-000000000013";

    @Rule
    public StubServer server = new StubServer();

    /** Anna gets Dawid's vote as a push and opens its notification. */
    private MainActivity openVotePush() throws Exception {
        // The screen opens with a saved account and a current Facebook token that expires one hour
        // (3600000 ms) later.
        StubServer.login("token-anna");
        AccessToken.setCurrentAccessToken(new AccessToken("fbtoken:fb-1001:1", "fb-1001", new Date(System.currentTimeMillis() + 3600000)));
        Map<String, String> data = new HashMap<>();
        data.put("type", "vote");
        data.put("title", "Dawid rated you 0");
        data.put("message", "Too loud on the tram.");
        // messageId links the push to the vote; the thread and report URLs used below are built
        // from the same id.
        data.put("messageId", VOTE);
        // Handling the message posts a notification; the first one posted is read back below.
        Robolectric.setupService(ZeroOneGcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent is unwrapped to the intent it would send, so
        // MainActivity receives the push data the same way a tap would deliver it.
        Intent intent = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Location was granted before; the system binds MainActivity to its two services.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric answers bindService for these intents with the binder of a set-up BleService
        // and LocationService, so MainActivity's bindings connect during setup.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BleService.class),
                new ComponentName(app, BleService.class), Robolectric.setupService(BleService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), Robolectric.setupService(LocationService.class).onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Running pending main-looper work lets the screen show the push dialog before the tests
        // look for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A speech app whose search activity names its receiver that tells the preferred language. */
    private static void installSpeechApp(Context context) {
        // Registers an activity that handles ACTION_WEB_SEARCH and whose DETAILS_META_DATA names
        // LanguageDetails, plus a receiver for ACTION_GET_LANGUAGE_DETAILS, so a language lookup
        // made through RecognizerIntent reaches this receiver.
        PackageManager pm = context.getPackageManager();
        ActivityInfo search = new ActivityInfo();
        search.packageName = "com.example.speech";
        search.name = "com.example.speech.Search";
        search.metaData = new Bundle();
        search.metaData.putString(RecognizerIntent.DETAILS_META_DATA, LanguageDetails.class.getName());
        shadowOf(pm).addOrUpdateActivity(search);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_WEB_SEARCH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(search.packageName, search.name), filter);
        context.registerReceiver(new LanguageDetails(), new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
    }

    public static class LanguageDetails extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result extras are what the sender of the language-details broadcast reads back;
            // pl-PL is the value later expected on the recognizer intent.
            getResultExtras(true).putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "pl-PL");
        }
    }

    private static AlertDialog pushDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog shows the push's message text.
        assertEquals("Too loud on the tram.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Jobs 13 and 12: Reply, dictated text, sent to the vote's thread. */
    @Test
    public void dictatedReplyGoesToTheVoteThread() throws Exception {
        MainActivity activity = openVotePush();
        // The positive button is Reply; the idle call that follows lets its fragment be added
        // before the lookup by TAG.
        pushDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment reply = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ReplyMessageFragment.TAG);

        installSpeechApp(activity);
        // The mic asks for the microphone first; the grant comes back through the activity.
        reply.getDialog().findViewById(R.id.iv_recognize_voice).performClick();
        // The request code comes from the recorded permission request. Granting in the shadow
        // application before calling onRequestPermissionsResult makes later permission checks
        // pass, as they would after a real grant.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The recognizer only starts listening after the language lookup has returned, so this
        // polls for its intent instead of reading it at once.
        StubServer.await(() -> shadowOf(recognizer).getLastRecognizerIntent() != null);
        // The pl-PL preference from LanguageDetails must arrive as EXTRA_LANGUAGE.
        assertEquals("pl-PL", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("sorry about that")));
        // Delivering the results should put the recognised phrase into the reply's message field.
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("sorry about that", ((EditText) reply.getDialog().findViewById(R.id.et_message)).getText().toString());

        ((AlertDialog) reply.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This toast is expected once the server has accepted the reply.
        StubServer.await(() -> activity.getString(R.string.notification_sending_reply_done).equals(ShadowToast.getTextOfLatestToast()));
        String thread = StubServer.call("GET", "/v1/message/" + VOTE + "/thread", "token-dawid", null);
        // The thread is read as the vote's author, and the JSON is matched as plain text,
        // including the space after the colon.
        assertTrue(thread, thread.contains("\"text\": \"sorry about that\""));
    }

    /** Job 13: Report. */
    @Test
    public void reportFromTheVoteDialogReachesTheServer() throws Exception {
        MainActivity activity = openVotePush();
        // The negative button is Report.
        pushDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Both conditions must hold: the success toast and the server's log line for the report
        // request with status 200.
        StubServer.await(() -> activity.getString(R.string.notification_sending_report_done).equals(ShadowToast.getTextOfLatestToast())
                && server.served("POST /api/v1/message/" + VOTE + "/report 200"));
    }
}
