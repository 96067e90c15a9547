/*
 * Checks how ZeroOneGcmListenerService handles a new push token and a vote push, signed in and
 * signed out. Signed in, the token is sent to the stub server and the PreferencesUtils flag is
 * set. A vote push posts one notification whose intent opens MainActivity with the push's title,
 * text and id. A second vote must not change the first notification's intent. Signed out, neither
 * the token nor the notification goes anywhere.
 */
package com.galvavia.zeroone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.activities.MainActivity;
import com.galvavia.zeroone.utils.PreferencesUtils;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZeroOneGcmListenerServiceTest {
    /**
     * A JUnit rule field, so each test method gets its own StubServer.
     */
    @Rule
    public StubServer server = new StubServer();

    /** Job 24: a new token reaches the server; a vote push posts a notification into MainActivity's dialog. */
    @Test
    public void newTokenIsSentAndVotePushOpensTheDialog() throws Exception {
        // Anna signed in with Facebook (fb-1001).
        AccessToken.setCurrentAccessToken(new AccessToken("fbtoken:fb-1001:1", "fb-1001", new Date(System.currentTimeMillis() + 3600000)));
        // Both the Facebook token and the stub server login are in place before the service is
        // created.
        StubServer.login("token-anna");
        ZeroOneGcmListenerService service = Robolectric.setupService(ZeroOneGcmListenerService.class);

        service.onNewToken("push-token-1");
        // The token send is awaited: the test requires only that the preference flag is eventually
        // set, and then that the server answered the POST with 200.
        StubServer.await(PreferencesUtils::isPushTokenUpdated);
        assertTrue(server.served("POST /api/v1/me/push-token 200"));

        Map<String, String> data = new HashMap<>();
        data.put("type", "vote");
        data.put("title", "Bartek rated you");
        data.put("message", "Thanks for the coffee");
        data.put("messageId", "msg-1");
        service.onMessageReceived(new RemoteMessage(data));

        // No wait before counting: the vote notification must already be posted when
        // onMessageReceived returns, unlike the chat push, which waits for a server fetch.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        // The content intent goes straight to MainActivity, carrying title, text and message id
        // under MainActivity's own extra keys.
        Intent opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Bartek rated you", opens.getStringExtra(MainActivity.TEXT_RATING_MESSAGE_TITLE));
        assertEquals("Thanks for the coffee", opens.getStringExtra(MainActivity.TEXT_RATING_MESSAGE_TEXT));
        assertEquals("msg-1", opens.getStringExtra(MainActivity.MESSAGE_ID));

        // A later vote leaves the earlier notification opening its own message.
        data.put("message", "See you");
        // Type and title are kept, so the second push is another vote that differs only in text
        // and id.
        data.put("messageId", "msg-2");
        service.onMessageReceived(new RemoteMessage(data));
        // The first notification, taken before the second push, must still carry msg-1; a shared,
        // updated PendingIntent would show msg-2 here.
        opens = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals("Thanks for the coffee", opens.getStringExtra(MainActivity.TEXT_RATING_MESSAGE_TEXT));
        assertEquals("msg-1", opens.getStringExtra(MainActivity.MESSAGE_ID));
    }

    /** Signed out: a new token is not sent and stays marked unsent (MainActivity sends it later); pushes show nothing. */
    @Test
    public void signedOutTokenWaitsAndPushesAreDropped() {
        // No Facebook token or stub server login is set up in this test.
        ZeroOneGcmListenerService service = Robolectric.setupService(ZeroOneGcmListenerService.class);
        service.onNewToken("push-token-1");
        Map<String, String> data = new HashMap<>();
        data.put("type", "vote");
        data.put("title", "Bartek rated you");
        data.put("message", "Thanks");
        data.put("messageId", "msg-1");
        service.onMessageReceived(new RemoteMessage(data));
        // Runs everything posted to the main looper, so the checks below see queued work done
        // rather than still pending.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PreferencesUtils.isPushTokenUpdated());
        assertFalse(server.served("POST /api/v1/me/push-token"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The vote push posts nothing while signed out.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
