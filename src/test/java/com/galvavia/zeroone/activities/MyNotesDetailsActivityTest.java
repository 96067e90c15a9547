/*
 * Checks the thread screen opened from a note, as the logged-in user, against seeded threads on
 * the stub server. The intent extras select the kind of thread: a rated thread is answered into
 * that thread, a private chat by a new message to the recipient_id person. Replies go through the
 * reply dialog fragment, and each test confirms the result on the server side, either through
 * served or through a call made with the other user's token. A third test reports a message and
 * opens an image preview.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.fragments.ReplyMessageFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyNotesDetailsActivityTest {
    static final String BARTEK = "b0b0b002-6c8f-4d3b-8e21-4e3f9b7c0002";
    /**
     * Thread ids from the server's seed data; the counts beside them are the row numbers that open
     * is given.
     */
    static final String CHAT = "0e55a9e1-0000-4000-8000-000000000001"; // Bartek and Anna, 3 messages
    static final String RATED = "0e55a9e1-0000-4000-8000-000000000011"; // Bartek gave Anna a 1

    @Rule
    public StubServer server = new StubServer();

    /**
     * Waits until the adapter holds count rows and as many child views exist, so row() can find
     * the holder for each position.
     */
    private static MyNotesDetailsActivity open(Intent intent, int count) {
        MyNotesDetailsActivity activity = Robolectric.buildActivity(MyNotesDetailsActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv_conversation);
        StubServer.await(() -> rv.getAdapter().getItemCount() == count && rv.getChildCount() == count);
        return activity;
    }

    private static Intent thread(String id) {
        // parent_message_id is the one extra every thread gets here; callers add rate, anonymity
        // or recipient.
        return new Intent(RuntimeEnvironment.getApplication(), MyNotesDetailsActivity.class).putExtra("parent_message_id", id);
    }

    private static void reply(MyNotesDetailsActivity activity, String text) {
        activity.findViewById(R.id.btn_reply).performClick();
        // The fragment may not be findable straight after the click, so the lookup waits until it
        // exists.
        StubServer.await(() -> activity.getSupportFragmentManager().findFragmentByTag(ReplyMessageFragment.TAG) != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ReplyMessageFragment.TAG)).getDialog();
        ((EditText) dialog.findViewById(R.id.et_message)).setText(text);
        // Pressing the positive button sends whatever text was set, including an empty one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View row(MyNotesDetailsActivity activity, int position) {
        // The holder is null for a position that is not laid out, which is why open also waits for
        // child views.
        return ((RecyclerView) activity.findViewById(R.id.rv_conversation)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void ratedNoteThreadIsAnsweredInItsThread() throws Exception {
        StubServer.login("token-anna");
        // Rate 1, not anonymous, with one message in the thread.
        MyNotesDetailsActivity activity = open(thread(RATED).putExtra("message_rate", 1).putExtra("is_anon_message", false), 1);
        // The first note of a rated thread shows the rate instead of a picture.
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.tv_one).getVisibility());

        reply(activity, "Thank you!");
        RecyclerView rv = activity.findViewById(R.id.rv_conversation);
        StubServer.await(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Your reply was sent.", ShadowToast.getTextOfLatestToast());
        // A rated thread is answered by posting to that thread's own path; the trailing space ends
        // the match after the id, so any status passes.
        assertTrue(server.served("POST /api/v1/message/" + RATED + " "));
        // Reading the thread as the other participant shows that the reply was stored.
        assertTrue(StubServer.call("GET", "/v1/message/" + RATED + "/thread", "token-bartek", null).contains("Thank you!"));
    }

    @Test
    public void privateChatIsAnsweredToItsPersonAndAFailedReplySaysSo() throws Exception {
        StubServer.login("token-anna");
        MyNotesDetailsActivity activity = open(thread(CHAT).putExtra("recipient_id", BARTEK), 3);
        RecyclerView rv = activity.findViewById(R.id.rv_conversation);

        // An empty reply is refused by the server: nothing is added.
        reply(activity, "");
        // Before this reply no toast exists, so any toast marks that the failure was handled.
        StubServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not send the message.", ShadowToast.getTextOfLatestToast());
        // The failed reply must leave the three rows unchanged.
        assertEquals(3, rv.getAdapter().getItemCount());

        reply(activity, "On my way");
        StubServer.await(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("Your reply was sent.", ShadowToast.getTextOfLatestToast());
        // A private chat is answered with a new message to the person, not a post to the thread
        // path.
        assertTrue(server.served("POST /api/v1/message 200"));
        // An empty page token with page size 50 reads the first page of the other user's inbox.
        String bartekInbox = StubServer.call("GET", "/v1/message/list?pageSize=50&token=", "token-bartek", null);
        assertTrue(bartekInbox.contains("On my way"));
    }

    @Test
    public void messageIsReportedAndItsImageOpens() throws Exception {
        StubServer.login("token-anna");
        // The other participant posts a message with an image into the chat, which makes four
        // rows.
        StubServer.call("POST", "/v1/message/" + CHAT, "token-bartek",
                "{\"text\":\"Look\",\"url\":\"http://127.0.0.1:1/full.jpg\",\"previewUrl\":\"http://127.0.0.1:1/small.jpg\"}");
        MyNotesDetailsActivity activity = open(thread(CHAT).putExtra("recipient_id", BARTEK), 4);

        // Row 2 is the third message of the chat; its report request names that message's id.
        row(activity, 2).findViewById(R.id.tv_report).performClick();
        StubServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Thank you, your report was sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.served("POST /api/v1/message/0e55a9e1-0000-4000-8000-000000000003/report 200"));

        // Row 3 is the image message added above; tapping its preview shows a dialog whose content
        // view is an ImageView.
        row(activity, 3).findViewById(R.id.iv_preview_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
    }
}
