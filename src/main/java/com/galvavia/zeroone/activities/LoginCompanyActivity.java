/*
 * Logs in a company account with e-mail and password. Empty fields are refused with a toast before
 * any request is made. Otherwise the screen shows a progress dialog and calls
 * loginBusinessAccount. LoginActivity.AccountCallback then either saves the account and clears the
 * task into the main screen, or shows invalid_company_login.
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
 * Company log in with e-mail and password.
 */
public class LoginCompanyActivity extends AppCompatActivity {

    private static final String TAG = LoginCompanyActivity.class.getSimpleName();

    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_company);

        ImageView ivBackground = (ImageView) findViewById(R.id.iv_background);
        ivBackground.setImageBitmap(PictureUtils.getBitmapFromResource(this, R.drawable.splash));

        findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);

        UiUtils.showLoginInfo((TextView) findViewById(R.id.tv_info), TAG);

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();

        // TextUtils.isEmpty only tests for null or zero length, so a field holding just spaces
        // passes and goes to the server.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            UiUtils.showToast(this, getString(R.string.error_empty_company_login), Toast.LENGTH_LONG);
            return;
        }

        UiUtils.showProgressDialog(this, getString(R.string.progress_dialog_logging_in));

        // The error text for a rejected or empty result is invalid_company_login, which differs
        // from the phone screen's message.
        Api.getInstance().loginBusinessAccount(email, password, new LoginActivity.AccountCallback(this, TAG, R.string.invalid_company_login));
    }
}
