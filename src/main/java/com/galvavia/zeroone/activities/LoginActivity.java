/*
 * Entry screen for logging in. A stored account skips the screen entirely and clears the task into
 * MainActivity. Otherwise the screen offers Facebook login, handled here through the SDK's
 * CallbackManager, and starts separate screens for phone and company logins. A Facebook login
 * first asks the server whether the user is activated, then registers the token, saves the account
 * and goes to either the main screen or the referral code dialog. AccountCallback is shared with
 * the phone and company screens, and all of their successful paths end in the static
 * startMainActivity.
 */
package com.galvavia.zeroone.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.fragments.UsingReferralCodeDialogFragment;
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;
import com.galvavia.zeroone.utils.PreferencesUtils;
import com.galvavia.zeroone.utils.UiUtils;

import java.util.Arrays;

/**
 * The launcher. A saved account goes on to the main screen; otherwise the user logs in with
 * Facebook, a phone number or a company account.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any view or Facebook callback is set up, because the activity finishes at
        // once.
        if (PreferencesUtils.getAccount() != null) {
            startMainActivity();
            return;
        }

        setContentView(R.layout.activity_login);

        ImageView ivBackground = (ImageView) findViewById(R.id.iv_background);
        ivBackground.setImageBitmap(PictureUtils.getBitmapFromResource(this, R.drawable.splash));

        UiUtils.showLoginInfo((TextView) findViewById(R.id.tv_info), TAG);

        mCallbackManager = CallbackManager.Factory.create();
        // The callback is registered on the SDK's singleton LoginManager. It only fires for
        // results that onActivityResult forwards to mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.v(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, error.getMessage(), error);
                UiUtils.showToast(LoginActivity.this, getString(R.string.error_facebook_login), Toast.LENGTH_LONG);
            }
        });

        findViewById(R.id.btn_facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks only for the public_profile permission; the result arrives through
                // onActivityResult and then the callback above.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile"));
            }
        });

        findViewById(R.id.btn_phone_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SmsLoginActivity.class));
            }
        });

        findViewById(R.id.btn_company_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, LoginCompanyActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers its login result through this activity result. Without this
        // forwarding, onSuccess, onCancel and onError would never run.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers the Facebook token on the server and saves the account. A user the server did not
     * know yet is offered to enter a referral code first.
     */
    private void loginFacebook(final AccessToken accessToken) {
        UiUtils.showProgressDialog(this, getString(R.string.progress_dialog_logging_in));

        // Whether the user is activated is asked by Facebook user id before registration. The
        // answer is kept in isActivated and only used after the registration succeeds.
        Api.getInstance().checkFbUser(accessToken.getUserId(), new Api.ApiCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean isActivated) {
                Api.getInstance().registerFacebookAccount(accessToken.getToken(), accessToken.getExpires(), new Api.ApiCallback<Person>() {
                    @Override
                    public void onSuccess(Person person) {
                        UiUtils.cancelProgressDialog();
                        // The account is saved before branching. A later launch therefore goes
                        // straight to the main screen, even if the app closes while the referral
                        // dialog is still open.
                        PreferencesUtils.setAccount(Account.fromPersonAndAccessToken(person, accessToken.getToken(), accessToken.getExpires()));

                        // Example: true opens the main screen at once; false shows the referral
                        // dialog, which also ends in the main screen.
                        if (isActivated) {
                            startMainActivity();
                        } else {
                            showReferralCodeDialog();
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        onLoginFailure(exception);
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                onLoginFailure(exception);
            }
        });
    }

    /**
     * Shared by both Facebook requests: it logs the error, closes the dialog and shows
     * error_facebook_login. The user stays on this screen and can try again.
     */
    private void onLoginFailure(Exception exception) {
        Log.e(TAG, exception.getMessage(), exception);
        UiUtils.cancelProgressDialog();
        UiUtils.showToast(this, getString(R.string.error_facebook_login), Toast.LENGTH_LONG);
    }

    private void showReferralCodeDialog() {
        UsingReferralCodeDialogFragment fragment = UsingReferralCodeDialogFragment.newInstance();
        // Only OK or Skip go on to the main screen.
        fragment.setCancelable(false);
        fragment.setListener(new UsingReferralCodeDialogFragment.UsingReferralCodeDialogFragmentListener() {
            @Override
            public void onEnterReferralCode(String referralCode) {
                UiUtils.showProgressDialog(LoginActivity.this, getString(R.string.progress_dialog_processing));
                // A rejected code (false) or a failed request only shows error_referral_code. Both
                // still open the main screen, so a referral code never blocks entry.
                Api.getInstance().redeemReferralCode(referralCode, new Api.ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isRedeemed) {
                        UiUtils.cancelProgressDialog();
                        if (!isRedeemed) {
                            UiUtils.showToast(LoginActivity.this, getString(R.string.error_referral_code), Toast.LENGTH_LONG);
                        }
                        startMainActivity();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, exception.getMessage(), exception);
                        UiUtils.cancelProgressDialog();
                        UiUtils.showToast(LoginActivity.this, getString(R.string.error_referral_code), Toast.LENGTH_LONG);
                        startMainActivity();
                    }
                });
            }

            @Override
            public void onSkip() {
                startMainActivity();
            }
        });
        fragment.show(getSupportFragmentManager(), UsingReferralCodeDialogFragment.TAG);
    }

    private void startMainActivity() {
        startMainActivity(this);
    }

    /**
     * Static so that AccountCallback, a static nested class with no outer instance, can use it.
     * NEW_TASK with CLEAR_TASK removes all login screens from the back stack, so Back on the main
     * screen does not return to them.
     */
    private static void startMainActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /**
     * Completes the account that a phone or company login gave with its Person, saves it and opens
     * the main screen. The login call has already set the new token, so the person can be read. No
     * account or a failure shows the screen's error message.
     */
    static class AccountCallback implements Api.ApiCallback<Account> {
        /**
         * The screen that started the login; errors are shown on it and it is the one finished on
         * success.
         */
        private final Activity mActivity;
        private final String mTag;
        /**
         * String resource shown on any failure, so each login screen keeps its own error text.
         */
        private final int mErrorMessageId;

        AccountCallback(Activity activity, String tag, int errorMessageId) {
            mActivity = activity;
            mTag = tag;
            mErrorMessageId = errorMessageId;
        }

        @Override
        public void onSuccess(final Account account) {
            // A successful call that returns no account is treated like rejected credentials: the
            // dialog closes and the error is shown.
            if (account == null) {
                showError();
                return;
            }

            // The progress dialog stays open until the person arrives. The account is only saved
            // once it is complete.
            Api.getInstance().getPerson(new Api.ApiCallback<Person>() {
                @Override
                public void onSuccess(Person person) {
                    UiUtils.cancelProgressDialog();
                    account.setPerson(person);
                    PreferencesUtils.setAccount(account);
                    startMainActivity(mActivity);
                }

                @Override
                public void onFailure(Exception exception) {
                    // A failed person fetch takes the same path as a failed login: it logs, closes
                    // the dialog and shows the error. Nothing is saved.
                    AccountCallback.this.onFailure(exception);
                }
            });
        }

        @Override
        public void onFailure(Exception exception) {
            Log.e(mTag, exception.getMessage(), exception);
            showError();
        }

        /**
         * Closes the dialog first so the error toast is not left behind a spinner.
         */
        private void showError() {
            UiUtils.cancelProgressDialog();
            UiUtils.showToast(mActivity, mActivity.getString(mErrorMessageId), Toast.LENGTH_LONG);
        }
    }
}
