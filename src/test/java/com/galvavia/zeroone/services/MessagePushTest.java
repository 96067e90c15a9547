/*
 * Drives a chat-message push end to end on Robolectric. One user posts a message to the stub
 * server, and a push carrying its id reaches ZeroOneGcmListenerService. The test then waits for
 * both a local broadcast and one posted notification. It follows the notification's PendingIntent
 * into MyNotesDetailsActivity and waits for the conversation to load. Finally it checks that a
 * second push, for a message from a third user, leaves the first notification's intent extras
 * unchanged. Wherever results may arrive after onMessageReceived returns, the test polls through
 * StubServer.await.
 */
package com.galvavia.zeroone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.facebook.AccessToken;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.activities.MyNotesActivity;
import com.galvavia.zeroone.activities.MyNotesDetailsActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagePushTest {
    /**
     * Id of the signed-in user who receives both messages; each POST names it as recipientId.
     */
    static final String ANNA = "a11ce001-5b7e-4c2a-9f10-3d2e8a6b0001";
    /**
     * Id the test expects for the author of the first message, taken from the token that posts it.
     */
    static final String CELINA = "c3c3c003-7d90-4e4c-9f32-5f40ac8d0003";

    @Rule
    public StubServer server = new StubServer();

    @Test
    public void messagePushBroadcastsFetchesTheNoteAndNotifiesIntoItsThread() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Signs in on the stub server as the recipient, then makes a Facebook token current. The
        // token's expiry is now plus 3600000 ms (one hour), so it is not yet expired when the push
        // is handled.
        StubServer.login("token-anna");
        AccessToken.setCurrentAccessToken(new AccessToken("fbtoken:fb-1001:1", "fb-1001", new Date(System.currentTimeMillis() + 3600000)));
        // Another user's token posts the first message. The returned messageId is what the push,
        // the broadcast, the server fetch and the reply intent are all checked against.
        String id = new JSONObject(StubServer.call("POST", "/v1/message", "token-celina",
                "{\"recipientId\":\"" + ANNA + "\",\"text\":\"Another book?\"}")).getString("messageId");
        final List<Intent> broadcasts = new ArrayList<>();
        // The receiver is registered before the push so that no broadcast with this action can be
        // missed; it only records intents.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("notification_new_message"));

        Map<String, String> data = new HashMap<>();
        data.put("title", "Celina Wiśniewska");
        data.put("message", "Another book?");
        data.put("messageId", id);
        data.put("type", "message");
        Robolectric.setupService(ZeroOneGcmListenerService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until at least one broadcast and exactly one notification exist, so a second
        // notification for the same push makes this wait time out.
        StubServer.await(() -> !broadcasts.isEmpty() && shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals(id, broadcasts.get(0).getStringExtra("message_id"));
        // The stub server records each request as method, path and status; this entry shows the
        // pushed message was fetched by its id.
        assertTrue(server.served("GET /api/v1/message/" + id + " 200"));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Another book?", shadowOf(notification).getContentText().toString());

        // Its intent opens the thread over the notes list, as a private chat with Celina.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MyNotesActivity.class.getName(), stack[1].getComponent().getClassName());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyNotesDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The reply thread is keyed by the pushed message, and its recipient is that message's
        // author rather than the signed-in user.
        assertEquals(id, intent.getStringExtra("parent_message_id"));
        assertEquals(CELINA, intent.getStringExtra("recipient_id"));
        // setup() takes the activity to resumed with the notification's own intent; the
        // conversation must then load exactly the one posted message.
        MyNotesDetailsActivity thread = Robolectric.buildActivity(MyNotesDetailsActivity.class, intent).setup().get();
        RecyclerView rv = thread.findViewById(R.id.rv_conversation);
        StubServer.await(() -> rv.getAdapter().getItemCount() == 1);

        // A later message into another thread leaves this notification opening Celina's.
        data.put("title", "Bartek Kowalski");
        // Only title, message and messageId change; type stays "message", so this is a second chat
        // push, from a third user.
        data.put("message", "Coffee tomorrow?");
        data.put("messageId", new JSONObject(StubServer.call("POST", "/v1/message", "token-bartek",
                "{\"recipientId\":\"" + ANNA + "\",\"text\":\"Coffee tomorrow?\"}")).getString("messageId"));
        Robolectric.setupService(ZeroOneGcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        // Searches by text instead of counting, so the wait holds whether the later push adds a
        // notification or replaces the first.
        StubServer.await(() -> {
            for (Notification later : shadowOf(manager).getAllNotifications()) {
                if ("Coffee tomorrow?".equals(shadowOf(later).getContentText().toString())) return true;
            }
            return false;
        });
        // Android lets PendingIntents that match by intent and request code share extras. So this
        // reads the later id if the second push reused and updated the first one's PendingIntent.
        assertEquals(id, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("parent_message_id"));
    }
}
