package com.galvavia.zeroone.activities;

import android.support.v7.app.AppCompatActivity;

public class LoginCompanyActivity extends AppCompatActivity {
}
