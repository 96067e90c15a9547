/*
 * Checks the buddy search screen against the StubServer backend. The first test seeds 51 extra
 * accounts, then checks that typing waits one second before searching. It checks paging at 50,
 * that a one-letter query clears the results, that a repeated query is searched again, that
 * ratings show and a tap opens the rating screen, and the no-result message. The second test
 * checks two things: a query the server refused is sent again when typed again, and leaving the
 * search while a request is pending removes the fragment.
 */
package com.galvavia.zeroone.fragments;

import static com.galvavia.zeroone.activities.MainScreen.item;
import static com.galvavia.zeroone.activities.MainScreen.started;
import static com.galvavia.zeroone.activities.MainScreen.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.activities.AddRatingActivity;
import com.galvavia.zeroone.activities.MainActivity;
import com.galvavia.zeroone.activities.MainScreen;
import com.galvavia.zeroone.adapters.PersonsAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Person;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchBuddiesFragmentTest {
    @Rule
    public StubServer server = new StubServer();

    @Test
    public void typingSearchesAfterASecondPagesMergesRatingsAndSaysWhenNobodyIsFound() throws Exception {
        // 51 "New user ..." (Facebook sign-ins): more than a page of 50
        for (int i = 0; i < 51; i++) {
            // Each PUT carries no session token and a distinct fb id (2000 to 2050), so 51
            // accounts appear.
            StubServer.call("PUT", "/v1/me", null, "{\"accessToken\": \"fbtoken:fb-" + (2000 + i) + ":x\"}");
        }
        MainActivity activity = MainScreen.start("token-anna").get();
        activity.findViewById(R.id.iv_search).performClick();
        // The result list is looked up inside the fragment's own view. The search field is found
        // through the activity.
        View screen = activity.getSupportFragmentManager().findFragmentByTag(SearchBuddiesFragment.TAG).getView();
        RecyclerView list = screen.findViewById(R.id.rv_search_result);
        PersonsAdapter found = (PersonsAdapter) list.getAdapter();
        EditText search = activity.findViewById(R.id.et_search);

        search.setText("New user");
        // 999 ms is one short of the delay, so no search may have gone out yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(server.served("POST /api/v1/person/searchAll"));
        // The last millisecond completes the full second, and the search is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // 50 is one page. The 51st account needs a second request.
        StubServer.await(() -> found.getPersons().size() == 50);
        item(list, 0);
        list.scrollBy(0, 100000);
        // The second page brings only one person, so the adapter marks the end as reached.
        StubServer.await(() -> found.getPersons().size() == 51 && found.getPersons().isEndReached());

        // the same name again after a too short one is searched anew
        for (String typed : new String[]{"Kowalski", "K", "Kowalski"}) {
            search.setText(typed);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // "K" is a single letter, so it is expected to leave the list empty. The following
            // "Kowalski" must then bring its one match back rather than be skipped as unchanged.
            StubServer.await(() -> found.getPersons().size() == (typed.length() > 1 ? 1 : 0));
        }
        assertEquals("Bartek Kowalski", text(item(list, 0), R.id.tv_buddy_name));
        // The rating text comes from the ratings merged into the search result.
        assertEquals("50", text(item(list, 0), R.id.tv_rating_user));
        item(list, 0).performClick();
        Person rated = started(activity, AddRatingActivity.class).getParcelableExtra("person");
        assertEquals("b0b0b002-6c8f-4d3b-8e21-4e3f9b7c0002", rated.getId());

        search.setText("zzz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView empty = screen.findViewById(R.id.tv_empty_search_result);
        StubServer.await(() -> empty.getVisibility() == View.VISIBLE);
        // The message is the empty_search_result string formatted with the query itself.
        assertEquals(activity.getString(R.string.empty_search_result, "zzz"), empty.getText().toString());
    }

    @Test
    public void aFailedSearchIsRepeatedAnewAndAnAnswerAfterLeavingTheSearchIsDropped() throws Exception {
        MainActivity activity = MainScreen.start("token-anna").get();
        activity.findViewById(R.id.iv_search).performClick();
        // Here the list is looked up in one chain through the fragment found by its TAG.
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(SearchBuddiesFragment.TAG).getView().findViewById(R.id.rv_search_result);
        PersonsAdapter found = (PersonsAdapter) list.getAdapter();
        EditText search = activity.findViewById(R.id.et_search);
        search.setText("Kowalski");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StubServer.await(() -> found.getPersons().size() == 1);

        // The server refuses the search (a token it no longer knows); typed again, it is searched anew.
        Api.getInstance().setAccessToken("token-expired");
        search.setText("Celina");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits for the refused answer to arrive before the token is restored, so that it is
        // certainly a failure and not a late success.
        StubServer.awaitAnswers();
        Api.getInstance().setAccessToken("token-anna");
        // The text is the same as the failed query. The test requires that it still be searched.
        search.setText("Celina");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Checks the name as well, because the earlier single result for the other query would
        // also give a size of 1.
        StubServer.await(() -> found.getPersons().size() == 1 && "Celina Wiśniewska".equals(found.getPersons().get(0).getName()));

        // Back from the search while a search for nobody is on its way.
        search.setText("zzz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Goes back while the "zzz" request is still unanswered.
        activity.findViewById(R.id.iv_back).performClick();
        // Lets that answer arrive after the screen is gone. The fragment must be removed and stay
        // removed.
        StubServer.awaitAnswers();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SearchBuddiesFragment.TAG));
    }
}
