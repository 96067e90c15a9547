/*
 * Covers the login screen's routes: its buttons, a saved account going straight to the main
 * screen, and Facebook login for a known and a new account. started() removes the next started
 * intent and checks its class, while startsMain() only peeks, so it can be polled inside
 * StubServer.await without using the intent up. The Facebook identity is chosen through the
 * LoginManager.ACCOUNT_PROPERTY system property.
 */
package com.galvavia.zeroone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.galvavia.zeroone.App;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.StubServer;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.fragments.UsingReferralCodeDialogFragment;
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.services.DBService;
import com.galvavia.zeroone.utils.PreferencesUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public StubServer server = new StubServer();

    @After
    public void signInDefaultFacebookAccount() {
        // System properties outlive a single test. Clearing this one means a test that sets no
        // property gets the default account, which the known-account test expects to be fb-1001.
        System.clearProperty(LoginManager.ACCOUNT_PROPERTY);
    }

    /**
     * Each call removes one intent, so two calls in a row check two starts in order, as
     * loggedOutOffersTheThreeLogins does for its two buttons.
     */
    static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static boolean startsMain(Activity activity) {
        // Peeking leaves the intent in place, so repeated polls and a later started() still see
        // it.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent != null && intent.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    @Test
    public void loggedOutOffersTheThreeLogins() {
        // App's setup must already have run: the singleton exists, the database opens for writing
        // and the Api token is empty for a logged-out start.
        assertNotNull(App.instance);
        assertNotNull(DBService.get().getWritableDatabase());
        assertEquals("", Api.getInstance().getAccessToken());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_phone_login).performClick();
        started(activity, SmsLoginActivity.class);
        activity.findViewById(R.id.btn_company_login).performClick();
        started(activity, LoginCompanyActivity.class);
    }

    @Test
    public void loggedInGoesStraightToMain() throws Exception {
        StubServer.login("token-anna");
        // Clearing the in-memory token means the assertion below can only pass if App.onCreate
        // restores it from the saved account.
        Api.getInstance().setAccessToken(null);
        // a new start of the process with the saved account
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("token-anna", Api.getInstance().getAccessToken());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent main = started(activity, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK keeps the login screen from staying beneath the main screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookKnownAccountGoesToMainAndKeepsLaterTokens() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_facebook_login).performClick();
        // await keeps running the main looper while the Facebook login and the server's activation
        // check complete.
        StubServer.await(() -> startsMain(activity));

        // A known account is checked on the server by its Facebook id and goes to main without the
        // referral dialog.
        assertTrue(server.served("GET /api/v1/person/checkUserActivated/fb/fb-1001"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(UsingReferralCodeDialogFragment.TAG));
        Account account = PreferencesUtils.getAccount();
        assertEquals("a11ce001-5b7e-4c2a-9f10-3d2e8a6b0001", account.getPerson().getId());
        // The access token saved with the account is the Facebook token itself, and the Api uses
        // the same one.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), account.getAccessToken());
        assertEquals(account.getAccessToken(), Api.getInstance().getAccessToken());

        // Facebook renews the token later: App's tracker hands it to the server
        String renewed = "fbtoken:fb-1001:renewed";
        // Setting a new current token, valid for one more day (86400000 ms), should reach App's
        // tracker, which sends it to the server and updates both the Api and the saved account.
        AccessToken.setCurrentAccessToken(new AccessToken(renewed, "fb-1001", new Date(System.currentTimeMillis() + 86400000L)));
        StubServer.await(() -> renewed.equals(Api.getInstance().getAccessToken()));
        assertEquals(renewed, PreferencesUtils.getAccount().getAccessToken());
        assertTrue(server.served("POST /api/v1/me/access-token 200"));
    }

    @Test
    public void facebookNewAccountRedeemsReferralCode() throws Exception {
        // fb-2002 is an account the server does not know yet, so this login creates a new person.
        System.setProperty(LoginManager.ACCOUNT_PROPERTY, "fb-2002");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_facebook_login).performClick();
        // For a new account an account is saved at once, but the referral dialog appears instead
        // of the main screen.
        StubServer.await(() -> activity.getSupportFragmentManager().findFragmentByTag(UsingReferralCodeDialogFragment.TAG) != null);

        Account account = PreferencesUtils.getAccount();
        assertEquals("New user 2002", account.getPerson().getName());
        assertFalse(startsMain(activity));

        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(UsingReferralCodeDialogFragment.TAG)).getDialog();
        ((EditText) dialog.findViewById(R.id.et_referral_code)).setText("AN7K2Q");
        // Confirming the code posts redeemCode, and the main screen only starts after that answer
        // arrives.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServer.await(() -> startsMain(activity));

        assertTrue(server.served("POST /api/v1/me/redeemCode 200"));
        JSONObject points = new JSONObject(StubServer.call("GET", "/v1/me/awardpoints/current", account.getAccessToken(), null));
        // The new account's award points on the server are expected to be 50 once the code is
        // redeemed.
        assertEquals(50, points.getInt("points"));
    }
}
