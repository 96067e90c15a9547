/*
 * Checks the SMS code screen end to end. codeScreen() goes through the login screen and
 * SmsLoginActivityTest.requestCode to get the intent the phone screen would start, so by then the
 * server has printed a code for that number. enter() fills the code and name fields and taps
 * login. Success is judged by the saved account and the Api token; failure is judged by toasts,
 * the server's log line and the absence of a saved account.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.utils.PreferencesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfirmSmsCodeActivityTest {
    @Rule
    public StubServer server = new StubServer();

    private ConfirmSmsCodeActivity codeScreen(String phone) {
        Intent intent = SmsLoginActivityTest.requestCode(SmsLoginActivityTest.fromLauncher(), phone);
        return Robolectric.buildActivity(ConfirmSmsCodeActivity.class, intent).setup().get();
    }

    private static void enter(ConfirmSmsCodeActivity activity, String code, String name) {
        ((EditText) activity.findViewById(R.id.et_sms_code)).setText(code);
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void sentCodeLogsInWithPersonAndOpensMain() {
        ConfirmSmsCodeActivity activity = codeScreen("+48 601 234 567");
        // smsCode matches the number without '+', so only the digits are passed, e.g.
        // "48601234567". It returns the last code the server printed for that number.
        enter(activity, server.smsCode("48601234567"), "Zofia");
        StubServer.await(() -> LoginActivityTest.startsMain(activity));

        // served polls the server's output for up to about a second for this request line with
        // status 200.
        assertTrue(server.served("POST /api/v1/me/registerPhone 200"));
        Account account = PreferencesUtils.getAccount();
        assertEquals("Zofia", account.getPerson().getName());
        assertTrue(account.getPerson().getId() != null && !account.isCompany());
        // The Api singleton must hold the same token that was saved with the account.
        assertEquals(account.getAccessToken(), Api.getInstance().getAccessToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongOrEmptyCodeShowsErrorAndSavesNothing() {
        ConfirmSmsCodeActivity activity = codeScreen("+48 600 100 202");

        // An empty code is rejected by the screen itself with a toast, before any request is made.
        enter(activity, "", "");
        assertEquals(activity.getString(R.string.error_empty_sms_code), ShadowToast.getTextOfLatestToast());

        // The code "0" does reach the server, which answers 400; afterwards no account is saved
        // and no screen is started.
        enter(activity, "0", "");
        StubServer.await(() -> activity.getString(R.string.invalid_data_for_login).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.served("POST /api/v1/me/registerPhone 400"));
        assertNull(PreferencesUtils.getAccount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
