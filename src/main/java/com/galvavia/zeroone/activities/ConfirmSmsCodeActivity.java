/*
 * Completes a phone login by sending three values to Api.loginViaSms: the phone number from the
 * "phone_number" extra, the typed SMS code and the name field's text. The result goes to
 * LoginActivity.AccountCallback. On success it fetches the person, saves the account and clears
 * the task into the main screen. On failure it cancels the progress dialog and shows
 * invalid_data_for_login. The back button only finishes this screen, which returns to the number
 * entry step.
 */
package com.galvavia.zeroone.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.utils.PictureUtils;
import com.galvavia.zeroone.utils.UiUtils;

/**
 * Phone number log in, second step: the code sent by SMS (and the user's name) completes the log in.
 */
public class ConfirmSmsCodeActivity extends AppCompatActivity {

    /**
     * Used as the log tag and passed both to showLoginInfo and to AccountCallback, so the
     * callback's errors are logged under this screen's name.
     */
    private static final String TAG = ConfirmSmsCodeActivity.class.getSimpleName();

    private EditText etSmsCode;
    private EditText etName;

    /**
     * Digits only, as SmsLoginActivity sent it to the server.
     */
    private String mPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_sms_code);

        // Stays null if the extra is missing; the value is sent to the server as it arrives, with
        // no further checks.
        mPhoneNumber = getIntent().getStringExtra("phone_number");

        ImageView ivBackground = (ImageView) findViewById(R.id.iv_background);
        ivBackground.setImageBitmap(PictureUtils.getBitmapFromResource(this, R.drawable.splash));

        findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etSmsCode = (EditText) findViewById(R.id.et_sms_code);
        etName = (EditText) findViewById(R.id.et_name);

        UiUtils.showLoginInfo((TextView) findViewById(R.id.tv_info), TAG);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Checks that a code was typed, shows the progress dialog and starts the login; every later
     * step runs in AccountCallback.
     */
    private void login() {
        String smsCode = etSmsCode.getText().toString();

        // Without a code the server would send a new SMS instead of logging in.
        if (TextUtils.isEmpty(smsCode)) {
            UiUtils.showToast(this, getString(R.string.error_empty_sms_code), Toast.LENGTH_LONG);
            return;
        }

        // AccountCallback cancels this dialog on each of its success and error paths.
        UiUtils.showProgressDialog(this, getString(R.string.progress_dialog_logging_in));

        // The name is sent even when the field is empty; no check is made on it.
        Api.getInstance().loginViaSms(mPhoneNumber, smsCode, etName.getText().toString(), new LoginActivity.AccountCallback(this, TAG, R.string.invalid_data_for_login));
    }
}
