/*
 * Tests the company login reached through the login screen's company button. fromLauncher() builds
 * that screen from the intent the button actually started, and enter() fills email and password
 * and taps login. A correct pair saves a company account and opens main. An empty password is
 * rejected on the screen, and a wrong one gets 401 from the server; in both cases nothing is saved
 * and nothing starts.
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
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.utils.PreferencesUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginCompanyActivityTest {
    @Rule
    public StubServer server = new StubServer();

    private static LoginCompanyActivity fromLauncher() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_company_login).performClick();
        Intent intent = LoginActivityTest.started(login, LoginCompanyActivity.class);
        // Building from the intent that was really started keeps any extras the login screen
        // passes along.
        return Robolectric.buildActivity(LoginCompanyActivity.class, intent).setup().get();
    }

    private static void enter(LoginCompanyActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.et_email)).setText(email);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void companyLogsInWithItsPersonAndOpensMain() {
        LoginCompanyActivity activity = fromLauncher();
        enter(activity, "owner@cafe-lipa.example", "lipa-2024");
        StubServer.await(() -> LoginActivityTest.startsMain(activity));

        Account account = PreferencesUtils.getAccount();
        assertTrue(account.isCompany());
        assertEquals("f00dcafe-0c0f-4fee-8d00-c0ffee000006", account.getPerson().getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrWrongLoginShowsError() {
        LoginCompanyActivity activity = fromLauncher();

        // An empty password gives the error toast immediately, without any request.
        enter(activity, "owner@cafe-lipa.example", "");
        assertEquals(activity.getString(R.string.error_empty_company_login), ShadowToast.getTextOfLatestToast());

        enter(activity, "owner@cafe-lipa.example", "wrong");
        // The wrong-login toast only appears after the server's answer, hence the await instead of
        // a direct assertion.
        StubServer.await(() -> activity.getString(R.string.invalid_company_login).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.served("POST /api/v1/business/Login 401"));
        assertNull(PreferencesUtils.getAccount());
        // No main screen intent may be recorded after a failed login.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
