package com.galvavia.zeroone.activities;

import android.support.v7.app.AppCompatActivity;

public class MyNotesDetailsActivity extends AppCompatActivity {
}
