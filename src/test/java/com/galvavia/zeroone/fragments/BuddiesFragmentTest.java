package com.galvavia.zeroone.fragments;

import static com.galvavia.zeroone.activities.MainScreen.item;
import static com.galvavia.zeroone.activities.MainScreen.started;
import static com.galvavia.zeroone.activities.MainScreen.text;
import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.activities.AddRatingActivity;
import com.galvavia.zeroone.activities.MainActivity;
import com.galvavia.zeroone.activities.MainScreen;
import com.galvavia.zeroone.activities.MyNotesDetailsActivity;
import com.galvavia.zeroone.models.Person;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuddiesFragmentTest {
    @Rule
    public StubServer server = new StubServer();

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

        item(list, 0).performClick();
        Person rated = started(activity, AddRatingActivity.class).getParcelableExtra("person");
        assertEquals("b0b0b002-6c8f-4d3b-8e21-4e3f9b7c0002", rated.getId());
    }

    @Test
    public void aFriendWhoMayNotBeRatedOpensTheConversation() throws Exception {
        MainActivity activity = MainScreen.start("token-ewa").get();
        item(buddies(activity, 1), 0).performClick();
        assertEquals("0e55a9e1-0000-4000-8000-000000000005",
                started(activity, MyNotesDetailsActivity.class).getStringExtra("parent_message_id"));
    }
}
