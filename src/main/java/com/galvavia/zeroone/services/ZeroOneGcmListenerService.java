/*
 * Handles Firebase data messages and token refreshes. onMessageReceived acts only when a stored
 * account and a current access token exist and the payload carries title, message, messageId and
 * type. handleNotification then shows a rating notification that opens MainActivity for "vote",
 * or, for "message" and "reply", sends a local broadcast, fetches the thread's note from the
 * server and shows a notification that opens its details over a back stack. onNewToken uploads a
 * new push token and tracks whether that upload succeeded.
 */
package com.galvavia.zeroone.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.activities.MainActivity;
import com.galvavia.zeroone.activities.MyNotesActivity;
import com.galvavia.zeroone.activities.MyNotesDetailsActivity;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.models.Note;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PreferencesUtils;

import java.util.Date;
import java.util.Map;

public class ZeroOneGcmListenerService extends FirebaseMessagingService {

    public static final String TAG = "ZeroOneGcmListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both a stored account and a current access token are required; otherwise the message is
        // dropped.
        Account account = PreferencesUtils.getAccount();
        boolean isAuthorizationTokenExists = AccessToken.getCurrentAccessToken() != null;
        Map<String, String> data = remoteMessage.getData();

        //если при получении сообщения, мы авторизованны, то его обрабатываем
        if (account != null && isAuthorizationTokenExists && data.size() > 0) {
            String title = data.get("title");
            String message = data.get("message");
            String messageId = data.get("messageId");
            String parentMessageId = data.get("parentMessageId");
            // parentMessageId is optional; the other four values must be non-empty for anything to
            // happen.
            String type = data.get("type"); // "vote" / "message" / "reply"

            // A type other than "vote", "message" or "reply" passes this check but matches no
            // branch in handleNotification, so nothing is shown.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)
                    && !TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(type))
                handleNotification(title, message, messageId, type, parentMessageId);
        }
    }

    @Override
    public void onNewToken(String token) {
        //отправка нового токена на сервер
        if (!TextUtils.isEmpty(token)) {
            // The flag is cleared before the upload so it stays false if the request fails and
            // becomes true only in onSuccess.
            PreferencesUtils.setIsPushTokenUpdated(false);
            Api.getInstance().updatePushToken(token, new Api.ApiCallback<Object>() {
                @Override
                public void onSuccess(Object obj) {
                    PreferencesUtils.setIsPushTokenUpdated(true);
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            });
        }
    }

    private void handleNotification(String title, String message, String messageId, String type, String parentMessageId) {
        // Type is matched exactly and case-sensitively.
        if (type.equals("vote")) {//если нужно показать окно об оценке сообщения
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK with NEW_TASK replaces any existing task, so MainActivity starts fresh
            // with the rating extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("text_rating_message_title", title);
            intent.putExtra("text_rating_message_text", message);
            intent.putExtra("message_id", messageId);
            intent.putExtra("parent_message_id", parentMessageId);

            // The request code is taken from the message id, which may be null, so each vote
            // notification keeps its own PendingIntent and opens with its own extras.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, String.valueOf(messageId).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            showNotification(message, title, pendingIntent);
        }

        if (type.equals("message") || type.equals("reply")) { //если нужно обновить список Моих записок с если он уже открыт или отобразить новое сообщении в списке

            // Only receivers registered through LocalBroadcastManager in this process get this
            // action; it is sent before and regardless of the getNote result.
            Intent i = new Intent("notification_new_message");
            i.putExtra("message_id", messageId);
            i.putExtra("parent_message_id", parentMessageId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);

            // Replies open their parent thread; for example, an empty parentMessageId with
            // messageId "42" fetches note "42".
            String targetId = !TextUtils.isEmpty(parentMessageId) ? parentMessageId : messageId;
            // The notification is shown only after getNote succeeds. On failure the error is logged
            // and nothing is shown.
            Api.getInstance().getNote(targetId, new Api.ApiCallback<Note>() {
                @Override
                public void onFailure(Exception error) {
                    Log.e(TAG, error.getMessage(), error);
                }

                @Override
                public void onSuccess(Note targetNote) {
                    // Back stack MainActivity, MyNotesActivity, MyNotesDetailsActivity, so Back
                    // from the details goes to the list, then to the main screen.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(ZeroOneGcmListenerService.this);
                    stackBuilder.addNextIntent(new Intent(ZeroOneGcmListenerService.this, MainActivity.class));
                    stackBuilder.addNextIntent(new Intent(ZeroOneGcmListenerService.this, MyNotesActivity.class));

                    Intent intent = new Intent(ZeroOneGcmListenerService.this, MyNotesDetailsActivity.class);
                    // If details is already on top it is reused, and activities above an existing
                    // instance are cleared.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("parent_message_id", targetNote.getMessageId());
                    // A rate of -1 marks the user as the note's owner: owners get the recipient's
                    // id, others get the rate and anonymity flag.
                    boolean isOwner = (targetNote.getRate() == -1);
                    if (isOwner) {
                        intent.putExtra("recipient_id", targetNote.getPerson().getId());
                    }else{
                        intent.putExtra("message_rate", targetNote.getRate());
                        intent.putExtra("is_anon_message", targetNote.isAnon());
                    }
                    stackBuilder.addNextIntent(intent);

                    // The request code is taken from the thread's id, so notifications into other
                    // threads keep their own extras.
                    PendingIntent pendingIntent =
                            stackBuilder.getPendingIntent(targetId.hashCode(),
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                    showNotification(message, title, pendingIntent);
                }
            });
        }
    }

    /**
     * Posts a notification with the given text and tap action; each call gets a new id, so
     * notifications stack rather than replace one another.
     */
    public void showNotification(String message, String title, PendingIntent pendingIntent) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays null before Android O, where channels do not exist and the compat builder does not
        // use the channel id.
        String CHANNEL_ID = null;

        if (hasOreo()) {
            CHANNEL_ID = "ai.z1.fcm_notifications";
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID, "z1_fcm_notifications", NotificationManager.IMPORTANCE_DEFAULT);
            // The channel is created once; an existing channel keeps its settings.
            if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        // Auto-cancel removes the notification when tapped; public visibility shows its full text
        // on the lock screen.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.status_bar)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);

        Date now = new Date();
        // Seconds since the epoch, kept within int range; e.g. 1,500,000,000,123 ms gives
        // 1,500,000,000. Two notifications posted in the same second share an id, so the second
        // replaces the first.
        int id = (int) (now.getTime() / 1000 % Integer.MAX_VALUE);
        mNotificationManager.notify(id, notificationBuilder.build());
    }

    private boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
