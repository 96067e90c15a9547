/*
 * Opens the main screen as different users through MainScreen.start and checks the buddies list.
 * It covers each friend's rating, a tap opening the rate screen for a friend who may be rated, and
 * a tap opening the conversation for one who may not. It also covers a message that fails after
 * the main screen is destroyed. buddies() waits until the list holds the expected count and is
 * visible, and the row, text and started-intent helpers come from MainScreen.
 */
package com.galvavia.zeroone.fragments;

import static com.galvavia.zeroone.activities.MainScreen.item;
import static com.galvavia.zeroone.activities.MainScreen.started;
import static com.galvavia.zeroone.activities.MainScreen.text;
import static com.galvavia.zeroone.activities.AddRatingActivityTest.send;
import static org.junit.Assert.*;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.activities.AddRatingActivity;
import com.galvavia.zeroone.activities.MainActivity;
import com.galvavia.zeroone.activities.MainScreen;
import com.galvavia.zeroone.activities.MyNotesDetailsActivity;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Person;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BuddiesFragmentTest {
    @Rule
    public StubServer server = new StubServer();

    /**
     * Waits for both conditions, because the adapter may reach the count before the list is shown.
     */
    private static RecyclerView buddies(MainActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.rv_buddies);
        StubServer.await(() -> list.getAdapter().getItemCount() == count && list.getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void friendsShowWithTheirRatingsAndATapOpensTheRateScreen() throws Exception {
        MainActivity activity = MainScreen.start("token-anna").get();
        RecyclerView list = buddies(activity, 2);
        assertEquals("Bartek Kowalski", text(item(list, 0), R.id.tv_buddy_name));
        assertEquals("50", text(item(list, 0), R.id.tv_rating_user));
        assertEquals("100", text(item(list, 1), R.id.tv_rating_user)); // Celina

        // A friend who may be rated opens AddRatingActivity, with the tapped friend in the person
        // extra.
        item(list, 0).performClick();
        Person rated = started(activity, AddRatingActivity.class).getParcelableExtra("person");
        assertEquals("b0b0b002-6c8f-4d3b-8e21-4e3f9b7c0002", rated.getId());
    }

    @Test
    public void aFriendWhoMayNotBeRatedOpensTheConversation() throws Exception {
        // The tapped friend's thread id comes in the parent_message_id extra.
        MainActivity activity = MainScreen.start("token-ewa").get();
        item(buddies(activity, 1), 0).performClick();
        assertEquals("0e55a9e1-0000-4000-8000-000000000005",
                started(activity, MyNotesDetailsActivity.class).getStringExtra("parent_message_id"));
    }

    @Test
    public void aMessageThatFailsAfterTheMainScreenIsClosedIsDropped() throws Exception {
        // Celina lets no one rate her: Bartek, her friend with no thread with her yet, gets the message dialog.
        StubServer.call("POST", "/v1/me", "token-celina", "{\"allowRate\": 0}");
        // The controller is kept so the lifecycle can be driven through to destroy below.
        ActivityController<MainActivity> controller = MainScreen.start("token-bartek");
        item(buddies(controller.get(), 2), 1).performClick();
        FragmentManager fragments = controller.get().getSupportFragmentManager();
        // The dialog is shown asynchronously, so the fragment is looked up by its tag only after a
        // wait.
        StubServer.await(() -> fragments.findFragmentByTag(MessageAttachmentFragment.TAG) != null);
        // An expired token makes the message request fail with 401.
        Api.getInstance().setAccessToken("token-expired");
        send((MessageAttachmentFragment) fragments.findFragmentByTag(MessageAttachmentFragment.TAG), "Hi Celina");
        // The screen is destroyed before the failing answer is handled. awaitAnswers then lets the
        // answer arrive, and the test passes only if handling it after destruction throws nothing.
        controller.pause().stop().destroy();
        StubServer.awaitAnswers();
        // The 401 in the log proves the request was sent and answered.
        assertTrue(server.served("POST /api/v1/message 401"));
    }
}
