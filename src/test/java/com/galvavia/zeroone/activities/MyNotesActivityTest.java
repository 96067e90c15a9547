/*
 * Checks the notes list of the logged-in user. Messages and a rating are first created through the
 * stub server, then the activity loads them in pages of ten. The test verifies the extras a tapped
 * note passes to its thread screen, the request for the second page when the list is scrolled to
 * its end, and a reload from the first page when a new-message broadcast arrives.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.adapters.NotesAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyNotesActivityTest {
    /**
     * Person ids from the server's seed data. ANNA receives every message that message() sends,
     * and BARTEK is the sender expected on a private note.
     */
    static final String ANNA = "a11ce001-5b7e-4c2a-9f10-3d2e8a6b0001";
    static final String BARTEK = "b0b0b002-6c8f-4d3b-8e21-4e3f9b7c0002";

    @Rule
    public StubServer server = new StubServer();

    /**
     * Sends a private message to ANNA as the user the token belongs to.
     */
    private static void message(String token, String text) throws Exception {
        StubServer.call("POST", "/v1/message", token, "{\"recipientId\":\"" + ANNA + "\",\"text\":\"" + text + "\"}");
    }

    @Test
    public void notesArePagedOpenTheirThreadAndReloadOnNewMessage() throws Exception {
        StubServer.login("token-anna");
        // Anna's 7 seeded notes, 3 new messages and, newest, an anonymous 0 from Celina: 11 notes.
        for (int i = 1; i <= 3; i++) message("token-bartek", "Note " + i);
        StubServer.call("POST", "/v1/person/" + ANNA + "/rate", "token-celina", "{\"value\":0,\"showEval\":false,\"message\":\"Meh\"}");

        MyNotesActivity activity = Robolectric.buildActivity(MyNotesActivity.class).setup().get();
        RecyclerView rvNotes = activity.findViewById(R.id.rv_notes);
        NotesAdapter adapter = (NotesAdapter) rvNotes.getAdapter();
        // With 11 notes and a page size of 10, the first page holds 10. Waiting also for more than
        // one child view makes positions 0 and 1 available for the clicks below.
        StubServer.await(() -> adapter.getNotes().size() == 10 && rvNotes.getChildCount() > 1);
        assertFalse(adapter.getNotes().isEndReached());

        // A rated note opens its thread with its rate and anonymity, a private one with its sender.
        rvNotes.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 0 is the newest note, the anonymous rating of 0, so it carries a rate and no
        // recipient.
        Intent rated = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyNotesDetailsActivity.class.getName(), rated.getComponent().getClassName());
        assertEquals(adapter.getNotes().get(0).getMessageId(), rated.getStringExtra("parent_message_id"));
        assertEquals(0, rated.getIntExtra("message_rate", -1));
        assertTrue(rated.getBooleanExtra("is_anon_message", false));
        assertFalse(rated.hasExtra("recipient_id"));
        // Position 1 is the newest message from BARTEK, so it carries a recipient and no rate.
        rvNotes.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(adapter.getNotes().get(1).getMessageId(), chat.getStringExtra("parent_message_id"));
        assertEquals(BARTEK, chat.getStringExtra("recipient_id"));
        assertFalse(chat.hasExtra("message_rate"));

        // Scrolled to its end, the list asks for the second page.
        rvNotes.scrollBy(0, 100000);
        StubServer.await(() -> adapter.getNotes().isEndReached());
        assertEquals(11, adapter.getNotes().size());
        // The second request passes 10 as its page token. The trailing space ends the match at
        // this exact query, and that page holds the 11th note, so the end is reached.
        assertTrue(server.served("GET /api/v1/message/list?pageSize=10&token=10 "));

        // A new message announced while the list shows: it starts over from the first page.
        message("token-bartek", "Late note");
        // The action string must match the one the activity listens for locally. The wait passes
        // only after a fresh load puts the late note first.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("notification_new_message"));
        StubServer.await(() -> adapter.getNotes().size() > 0 && "Late note".equals(adapter.getNotes().get(0).getText()));
    }
}
