/*
 * Tests the SMS login screen, reached as a user reaches it: the login screen is built, its phone
 * button is tapped, and the started intent builds the SMS screen. fromLauncher and requestCode are
 * static helpers, one for that path and one for typing a number and waiting for the code screen.
 * One test sends a valid number and checks the normalised number, the code the server issued, the
 * hidden button and the countdown. The other checks the toasts for an empty number and two invalid
 * numbers, and that nothing is started or sent.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsLoginActivityTest {
    @Rule
    public StubServer server = new StubServer();

    static SmsLoginActivity fromLauncher() {
        // Builds the login screen and taps the phone button, so the SMS screen starts from the
        // intent the app itself sends.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_phone_login).performClick();
        Intent intent = LoginActivityTest.started(login, SmsLoginActivity.class);
        return Robolectric.buildActivity(SmsLoginActivity.class, intent).setup().get();
    }

    /** Types the number, taps log in and waits for the code screen to be started. */
    static Intent requestCode(SmsLoginActivity activity, String phone) {
        ((EditText) activity.findViewById(R.id.et_phone_number)).setText(phone);
        activity.findViewById(R.id.btn_login).performClick();
        // The code screen starts only after the server's answer. peek waits for it without
        // consuming the intent.
        StubServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return LoginActivityTest.started(activity, ConfirmSmsCodeActivity.class);
    }

    @Test
    public void validNumberSendsCodeBlocksButtonAndOpensCodeScreen() {
        SmsLoginActivity activity = fromLauncher();
        Intent confirm = requestCode(activity, "+48 600 100 201");

        // The number is passed on as digits only: "+48 600 100 201" becomes "48600100201".
        assertEquals("48600100201", confirm.getStringExtra("phone_number"));
        // The stub server holds a code for the normalised number, so the request reached it.
        assertTrue(server.smsCode("48600100201") != null);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        TextView timer = activity.findViewById(R.id.tv_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The countdown reads mm:ss with 01 or 02 minutes, so it has started and not run out. The
        // text is the failure message.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("0[12]:[0-5]\\d"));
    }

    @Test
    public void emptyAndInvalidNumbersAreRefused() {
        SmsLoginActivity activity = fromLauncher();
        EditText phone = activity.findViewById(R.id.et_phone_number);

        activity.findViewById(R.id.btn_login).performClick();
        // An empty field gives its own message, before any check of the number's format.
        assertEquals(activity.getString(R.string.error_empty_phone_number), ShadowToast.getTextOfLatestToast());

        for (String invalid : new String[] {"600100201", "+48 12"}) {
            // Reset so each pass reads its own toast; otherwise the previous toast could make a
            // pass succeed.
            ShadowToast.reset();
            phone.setText(invalid);
            activity.findViewById(R.id.btn_login).performClick();
            // The input is the failure message, so a failure names the number that was let
            // through.
            assertEquals(invalid, activity.getString(R.string.error_invalid_phone_number), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(!server.served("POST /api/v1/me/registerPhone"));
    }
}
