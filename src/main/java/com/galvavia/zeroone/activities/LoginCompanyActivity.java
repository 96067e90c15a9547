package com.galvavia.zeroone.activities;

import android.content.Intent;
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
import com.galvavia.zeroone.models.Account;
import com.galvavia.zeroone.models.Person;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;
import com.galvavia.zeroone.utils.PreferencesUtils;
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

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            UiUtils.showToast(this, getString(R.string.error_empty_company_login), Toast.LENGTH_LONG);
            return;
        }

        UiUtils.showProgressDialog(this, getString(R.string.progress_dialog_logging_in));

        Api.getInstance().loginBusinessAccount(email, password, new Api.ApiCallback<Account>() {
            @Override
            public void onSuccess(final Account account) {
                if (account == null) {
                    onLoginFailure();
                    return;
                }

                // loginBusinessAccount has set the new token, so the company's person can be read
                Api.getInstance().getPerson(new Api.ApiCallback<Person>() {
                    @Override
                    public void onSuccess(Person person) {
                        UiUtils.cancelProgressDialog();
                        account.setPerson(person);
                        PreferencesUtils.setAccount(account);

                        startActivity(new Intent(LoginCompanyActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, exception.getMessage(), exception);
                        onLoginFailure();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                Log.e(TAG, exception.getMessage(), exception);
                onLoginFailure();
            }
        });
    }

    private void onLoginFailure() {
        UiUtils.cancelProgressDialog();
        UiUtils.showToast(this, getString(R.string.invalid_company_login), Toast.LENGTH_LONG);
    }
}
