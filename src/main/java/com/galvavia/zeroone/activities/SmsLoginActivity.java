/*
 * Lets the user request an SMS login code by entering a phone number in international form, then
 * passes the normalized number to ConfirmSmsCodeActivity. onCreate wires the views, turns two
 * phrases of the info text into clickable spans and creates the phone-number parser that login()
 * relies on. After a successful request, an expiry time is saved in preferences, and
 * startTimerLoginDelay hides the login button behind a countdown until that time passes. onStart
 * and onStop start and cancel the countdown, so it resumes from the stored time whenever the
 * screen becomes visible again, even after the activity was recreated.
 */
package com.galvavia.zeroone.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavia.zeroone.Config;
import com.galvavia.zeroone.R;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;
import com.galvavia.zeroone.utils.PreferencesUtils;
import com.galvavia.zeroone.utils.UiUtils;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

/**
 * Phone number log in. User can log in via this screen using phone number.
 */

public class SmsLoginActivity extends AppCompatActivity {

private static String TAG = LoginCompanyActivity.class.getSimpleName();

private TextView tvInfo;

/**
 * Must appear word for word, case included, in the login_company_info string, because its position
 * there is found with indexOf.
 */
private final String LINK_TERMS = "Terms and Conditions";

private final String LINK_PRIVACY = "Privacy Policy";

    // Views
    private ImageView ivBackground;
    private FrameLayout flBack;
private Button btnLogin;
    private TextView tvTimer;
    private EditText etPhoneNumber;

    /**
     * Created at the end of onCreate; login() is only reachable through the button, so the parser
     * is always set before use.
     */
    private PhoneNumberUtil mPhoneNumberUtil;

    /**
     * Non-null only while a countdown is running. startTimerLoginDelay uses it to avoid starting a
     * second timer, and it is cleared when the countdown reaches 00:00 or the screen stops.
     */
    private CountDownTimer mTimerLoginDelay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_login);

        ivBackground = (ImageView) findViewById(R.id.iv_background);
        ivBackground.setImageBitmap(PictureUtils.getBitmapFromResource(this, R.drawable.splash));

        flBack = (FrameLayout) findViewById(R.id.fl_back);
        flBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvInfo = (TextView) findViewById(R.id.tv_info);
        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);

        btnLogin = (Button) findViewById(R.id.btn_login);
        tvTimer = (TextView) findViewById(R.id.tv_timer);


        // Set text for login info TextView
        // Constant key words: Terms and Conditions, Privacy Policy
        // And ability to open link
        String loginInfoText = getString(R.string.login_company_info);
        // If either phrase is missing from the string, indexOf returns -1 and the setSpan calls
        // below throw, so the resource text and the two constants must stay in sync.
        int startSpanTerms = loginInfoText.indexOf(LINK_TERMS);
        int endSpanTerms = startSpanTerms + LINK_TERMS.length();
        int startSpanPrivacy;
        int endSpanPrivacy;
        SpannableString ss = new SpannableString(loginInfoText);

        // Set span for Terms and Conditions link
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Log.v(TAG, "Click on terms and conditions");
            }
        };
        ss.setSpan(termsSpan, startSpanTerms, endSpanTerms, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), startSpanTerms, endSpanTerms, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Set span for Privacy Policy link
        startSpanPrivacy = loginInfoText.indexOf(LINK_PRIVACY);
        endSpanPrivacy = startSpanPrivacy + LINK_PRIVACY.length();
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Log.v(TAG, "Click on privacy policy");
            }
        };
        ss.setSpan(privacySpan, startSpanPrivacy, endSpanPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), startSpanPrivacy, endSpanPrivacy, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Set info text to TextView
        tvInfo.setText(ss);
        // Enable link click listener
        tvInfo.setMovementMethod(LinkMovementMethod.getInstance());

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        mPhoneNumberUtil = PhoneNumberUtil.createInstance(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, so a block saved before leaving, for example while
        // ConfirmSmsCodeActivity was open, is shown again with the time that remains.
        startTimerLoginDelay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling stops ticks from updating a hidden screen; the stored expiry time is kept, so
        // the block itself is not lost.
        stopTimerLoginDelay();
    }

    /**
     * Implements login by phone number.
     */
    private void login() {
        // Get entered phone number from EditText.
        final String phoneNumber = etPhoneNumber.getText().toString();

        // Check phone number for empty field
        if (TextUtils.isEmpty(phoneNumber)) {
            UiUtils.showToast(this, getString(R.string.error_empty_phone_number), Toast.LENGTH_LONG);
            return;
        }

        // Parse phone number
        Phonenumber.PhoneNumber phoneNumberProto = new Phonenumber.PhoneNumber();
        try {
            // With a null default region, the library only accepts numbers that start with '+' and
            // a country code; anything else throws. A failed parse leaves the blank PhoneNumber
            // created above in place, and the validity check below then reports the error.
            phoneNumberProto = mPhoneNumberUtil.parse(phoneNumber, null);
        } catch (NumberParseException e) {
            // Invalid phone number
        }

        // Check phone number is valid
        if (!mPhoneNumberUtil.isValidNumber(phoneNumberProto)) {
            UiUtils.showToast(this, getString(R.string.error_invalid_phone_number), Toast.LENGTH_LONG);
            return;
        }

        // Show progress when data processed
        UiUtils.showProgressDialog(this, getString(R.string.progress_dialog_logging_in));

        // Country code followed by national number
        final String parsedPhoneNumber = String.format("%d%d", phoneNumberProto.getCountryCode(), phoneNumberProto.getNationalNumber());
        // Log in
        Api.getInstance().loginViaSms(parsedPhoneNumber, null, null, new Api.ApiCallback<Account>() {
            @Override
            public void onSuccess(Account result) {
                UiUtils.cancelProgressDialog();

                // Save blocking time for sms login in preferences
                PreferencesUtils.saveBlockingTimeForSmsLogin(System.currentTimeMillis() + Config.TIME_BLOCKING_LOGIN_BUTTON);
                // Start timer login delay
                startTimerLoginDelay();

                // Open screen confirm SMS code
                Intent intent = new Intent(SmsLoginActivity.this, ConfirmSmsCodeActivity.class);
                intent.putExtra("phone_number", parsedPhoneNumber);
                startActivity(intent);
            }

            @Override
            public void onFailure(Exception exception) {
                UiUtils.cancelProgressDialog();
                UiUtils.showToast(SmsLoginActivity.this, getString(R.string.invalid_data_for_login), Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Start delay timer. User shouldn't click continue button often.
     */
    private void startTimerLoginDelay() {
        long blockingTime = PreferencesUtils.getBlockingTimeForSmsLogin();

        // The block is already over, so the button is shown and no timer is created.
        if (blockingTime < System.currentTimeMillis()) {
            tvTimer.setVisibility(View.INVISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            return;
        }

        // A countdown that is already running is left alone, so repeated calls do not stack
        // timers.
        if (mTimerLoginDelay != null) return;

        tvTimer.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.INVISIBLE);

        long timerTime = blockingTime - System.currentTimeMillis();

        // Ticks arrive twice a second; the text only changes when the whole-second value changes.
        mTimerLoginDelay = new CountDownTimer(timerTime, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 90,500 ms left gives 90 % 60 = 30 seconds and 1 minute, shown as
                // "01:30". Hours are dropped by the % 60, so a block longer than an hour shows
                // only its minutes and seconds.
                int seconds = (int) (millisUntilFinished / 1000L) % 60 ;
                int minutes = (int) ((millisUntilFinished / 60000L) % 60);

                tvTimer.setText(String.format("%02d:%02d", minutes, seconds));

                // Make button visible when timer was finished
                if (minutes == 0 && seconds == 0) {
                    tvTimer.setVisibility(View.INVISIBLE);
                    btnLogin.setVisibility(View.VISIBLE);
                    mTimerLoginDelay = null;
                }
            }

            @Override
            public void onFinish() {
                // Unless the tick showing 00:00 already ran, it is run now.
                if (mTimerLoginDelay == this) {
                    // onTick(0) shows 00:00, brings the button back and clears the field.
                    onTick(0);
                }
            }
        };
        mTimerLoginDelay.start();
    }

    private void stopTimerLoginDelay() {
        // The null check makes this a no-op when no countdown is running, for example when the
        // block had already expired in onStart.
        if (mTimerLoginDelay != null) {
            mTimerLoginDelay.cancel();
            mTimerLoginDelay = null;
        }
    }
}
