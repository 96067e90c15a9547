/*
 * Drives the rate screen against the StubServer rule's server. person() logs in with token-anna
 * and takes the first place a searchAll request returns. open() builds the screen with that person
 * in its intent and waits until the progress bar is hidden. tapRate() and send() then pick a
 * rating and submit its message dialog. Each test checks the outcome by reading the rated user's
 * message list from the server with token-bartek, so the asserted values are the server's stored
 * state, not what the screen displays.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.fragments.MessageAttachmentFragment;
import com.galvavia.zeroone.models.Person;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddRatingActivityTest {
    @Rule
    public StubServer server = new StubServer();

    /** Anna's view of a person, as her search hands it to the rate screen. */
    public static Person person(String name) throws Exception {
        // Logging in first saves the account and sets the Api token, so the app's own later
        // requests run as this same user.
        StubServer.login("token-anna");
        JSONObject found = new JSONObject(StubServer.call("POST", "/v1/person/searchAll", "token-anna", "{\"term\":\"" + name + "\"}"));
        // Index 0 of places is taken; a term that matches nothing makes getJSONObject throw
        // JSONException rather than return null.
        return Person.fromJSON(found.getJSONArray("places").getJSONObject(0));
    }

    public static AddRatingActivity open(Person person) {
        Intent intent = new Intent().putExtra(AddRatingActivity.EXTRA_VALUE_PERSON, person);
        final AddRatingActivity activity = Robolectric.buildActivity(AddRatingActivity.class, intent).setup().get();
        // The screen loads its data after setup; until the progress bar is hidden, its buttons and
        // switches are not in their final state.
        StubServer.await(() -> activity.findViewById(R.id.pb_progress).getVisibility() != View.VISIBLE);
        return activity;
    }

    /** Taps a rate button and lets its animation end, which opens the message dialog. */
    public static MessageAttachmentFragment tapRate(AddRatingActivity activity, int buttonId) {
        View button = activity.findViewById(buttonId);
        // Sends ACTION_DOWN and then ACTION_UP at (10, 10), 50 ms apart, so the button receives a
        // full touch rather than a direct click call.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing the main looper's clock by one second lets the animation run out, so whatever
        // its end opens has been posted before the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return dialog(activity);
    }

    public static MessageAttachmentFragment dialog(AddRatingActivity activity) {
        // Pending main-looper work runs first, so a fragment transaction committed just before is
        // applied; the lookup by TAG returns null if no dialog was added.
        shadowOf(Looper.getMainLooper()).idle();
        return (MessageAttachmentFragment) activity.getSupportFragmentManager().findFragmentByTag(MessageAttachmentFragment.TAG);
    }

    /**
     * The fragment's dialog must already be showing, because getDialog() is null before the dialog
     * is created.
     */
    public static void send(DialogFragment fragment, String text) {
        ((EditText) fragment.getDialog().findViewById(R.id.et_message)).setText(text);
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Job 11: 0 with a message and the evaluation switched off; then the buttons are blocked and the ban timer runs. */
    @Test
    public void ratingWithMessageIsSentAndBlocksTheButtons() throws Exception {
        Person bartek = person("Bartek");
        AddRatingActivity activity = open(bartek);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_rate_buttons).getVisibility());
        // Anna shows her evaluations to everyone; she switches it off for this one.
        StubServer.await(() -> activity.findViewById(R.id.view_on_switch).getVisibility() == View.VISIBLE);
        // Clicking the switch row must turn the evaluation off for this rating; the off indicator
        // is expected to be visible right after.
        activity.findViewById(R.id.ll_switch).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_off_switch).getVisibility());

        // Rating 0 is chosen through the rl_zero button, and the typed text becomes that rating's
        // message.
        send(tapRate(activity, R.id.rl_zero), "Too loud today");
        // The screen finishes with RESULT_OK only after the server has answered the rating, which
        // is why this waits on isFinishing.
        StubServer.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The newest message, at index 0, is taken to be the one just sent; isAnon is expected to
        // be true because the evaluation was switched off.
        JSONObject note = new JSONObject(StubServer.call("GET", "/v1/message/list", "token-bartek", null))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals(0, note.getInt("rate"));
        assertEquals("Too loud today", note.getString("text"));
        assertTrue(note.getBoolean("isAnon"));

        // Back on the screen: the tapped button waits out its 2 minutes, the server bans both.
        ActivityController<AddRatingActivity> controller = Robolectric.buildActivity(AddRatingActivity.class,
                new Intent().putExtra(AddRatingActivity.EXTRA_VALUE_PERSON, bartek)).setup();
        // A fresh screen for the same person shows the state the server now reports: the tapped
        // button disabled with its own timer, and the rate buttons hidden behind the ban timer.
        AddRatingActivity again = controller.get();
        StubServer.await(() -> again.findViewById(R.id.pb_progress).getVisibility() != View.VISIBLE);
        assertFalse(again.findViewById(R.id.rl_zero).isEnabled());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_zero_timer).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.ll_rate_buttons).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_ban_timer).getVisibility());
        // The ban timer reads hh:mm:ss with one or two minutes left, e.g. 00:01:58 shortly after
        // the rating was sent.
        assertTrue(((TextView) again.findViewById(R.id.tv_ban_timer)).getText().toString().matches("00:0[12]:\\d\\d"));

        // Left for a moment and back, the ban still counts down and then shows the buttons again.
        controller.pause().stop().restart().start().resume();
        // After the pause, stop, restart, start and resume sequence, three minutes of looper time
        // carry the countdown past its end. The buttons only come back if the timer kept running
        // through that lifecycle round trip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_rate_buttons).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.ll_ban_timer).getVisibility());
    }

    /** Job 11: a rating chosen before the screen is recreated is still sent as that rating. */
    @Test
    public void ratingDialogSurvivesARecreatedScreen() throws Exception {
        ActivityController<AddRatingActivity> controller = Robolectric.buildActivity(AddRatingActivity.class,
                new Intent().putExtra(AddRatingActivity.EXTRA_VALUE_PERSON, person("Bartek"))).setup();
        // Waits until every request the screen queued has been answered and handled, so the tap
        // lands on a fully loaded screen.
        StubServer.awaitAnswers();
        tapRate(controller.get(), R.id.rl_one);
        // recreate destroys the activity and builds a new one; dialog() then looks the restored
        // fragment up in the new instance. The rating 1 asserted below can therefore only come
        // from state carried across the recreation.
        controller.recreate();
        send(dialog(controller.get()), "Thanks");
        StubServer.await(controller.get()::isFinishing);
        JSONObject note = new JSONObject(StubServer.call("GET", "/v1/message/list", "token-bartek", null))
                .getJSONArray("messages").getJSONObject(0);
        assertEquals(1, note.getInt("rate"));
        assertEquals("Thanks", note.getString("text"));
    }

    /** Job 11: a company's avatar opens its offers. */
    @Test
    public void companyAvatarOpensItsOffers() throws Exception {
        Person cafe = person("Cafe Lipa");
        AddRatingActivity activity = open(cafe);
        // The info icon must be visible for a company result before its avatar is tapped.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_icon_info).getVisibility());
        activity.findViewById(R.id.fl_profile_image).performClick();
        // getNextStartedActivity removes the intent from Robolectric's record; if nothing was
        // started it returns null and the next line fails.
        Intent offers = shadowOf(activity).getNextStartedActivity();
        assertEquals(PartnerOffersActivity.class.getName(), offers.getComponent().getClassName());
        // The partner extra must carry the same person id as the search result that was opened.
        assertEquals(cafe.getId(), ((Person) offers.getParcelableExtra("partner")).getId());
    }
}
