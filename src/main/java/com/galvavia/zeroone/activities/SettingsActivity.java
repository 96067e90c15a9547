/*
 * Shows a settings screen with three privacy choices, a speech recognition language picker and the
 * app version. Each privacy choice is a group of buttons that act like radio buttons by swapping
 * background drawables. onStart loads the person settings through Api and highlights them, and
 * only after that do button clicks send all three values back, with the reply repainting the
 * buttons. The language list is built by asking the Google search app for its recognition
 * languages with an ordered broadcast, then matching them against the bundled languages.json on a
 * background thread, and the chosen code is kept in PreferencesUtils. Tapping the version label
 * archives trace logs; this activity is the archiver's listener, shows progress and then offers
 * the zip file through an email chooser.
 */
package com.galvavia.zeroone.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.adapters.SelectLanguagesAdapter;
import com.galvavia.zeroone.api.Api;
import com.galvavia.zeroone.models.Language;
import com.galvavia.zeroone.models.PersonSettings;
import com.galvavia.zeroone.utils.ArchiverTraceLog;
import com.galvavia.zeroone.utils.Log;
import com.galvavia.zeroone.utils.PictureUtils;
import com.galvavia.zeroone.utils.PreferencesUtils;
import com.galvavia.zeroone.utils.ResourceUtils;
import com.galvavia.zeroone.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that all eleven privacy buttons share the single onClick
 * below, which tells them apart by view id.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, ArchiverTraceLog.ArchiverTraceLogListener {

    public static final String TAG = "SettingsActivity";

    private Toolbar toolbar;

    private ImageView ivBackground;
    private ImageView ivBack;

    /**
     * Two drawables shared by every privacy button; the only visible sign of a selection is which
     * of the two a button has as its background.
     */
    private Drawable mBackgroundSelectedButton;
    private Drawable mBackgroundUnselectedButton;

    private Button btnSmrEveryone;
    private Button btnSmrFriends;
    private Button btnSmrStrangers;
    private Button btnSmrNoOne;
    /**
     * Current choice for the smr group, sent as showRate; it is overwritten by every call to
     * selectSmr, including those driven by server replies.
     */
    private int mSmrSelectedItem = PersonSettings.SHOW_TO_EVERYONE;

    private Button btnHirEveryone;
    private Button btnHirFriends;
    private Button btnHirStrangers;
    private Button btnHirNoOne;
    private int mHirSelectedItem = PersonSettings.SHOW_TO_EVERYONE;

    private Button btnAllowRateEveryone;
    private Button btnAllowRateFriends;
    private Button btnAllowRateNoOne;
    /**
     * Unlike the other two groups, onCreate never calls selectAllowRate, so none of these three
     * buttons is highlighted until the server reply arrives.
     */
    private int mAllowRateSelectedItem = PersonSettings.ALLOW_RATE_NO_ONE;

    private Spinner spLanguages;
    /**
     * Stays null until the language task's onPostExecute runs, which is why the spinner listener
     * checks it before reading an item.
     */
    private SelectLanguagesAdapter mSelectLanguagesAdapter;

    private TextView tvAppVersionValue;

    /**
     * Set once the server's values have arrived. Until then a click sends nothing, so the defaults
     * above never overwrite the stored settings.
     */
    private boolean isSettingsLoaded = false;

    /**
     * Non-null while an archive run is in progress; the stop and cancel callbacks clear it and
     * onStop cancels it.
     */
    private ArchiverTraceLog mArchiverTraceLog;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mBackgroundSelectedButton = getResources().getDrawable(R.drawable.radio_button_selected);
        mBackgroundUnselectedButton = getResources().getDrawable(R.drawable.radio_button_unselected);

        ivBackground = (ImageView) findViewById(R.id.iv_background);
        ivBackground.setImageDrawable(PictureUtils.getImageForActionBar(SettingsActivity.this, R.drawable.splash));

        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSmrEveryone = (Button) findViewById(R.id.btn_smr_everyone);
        btnSmrEveryone.setOnClickListener(this);
        btnSmrFriends = (Button) findViewById(R.id.btn_smr_friends);
        btnSmrFriends.setOnClickListener(this);
        btnSmrStrangers = (Button) findViewById(R.id.btn_smr_strangers);
        btnSmrStrangers.setOnClickListener(this);
        btnSmrNoOne = (Button) findViewById(R.id.btn_smr_no_one);
        btnSmrNoOne.setOnClickListener(this);

        btnHirEveryone = (Button) findViewById(R.id.btn_hir_everyone);
        btnHirEveryone.setOnClickListener(this);
        btnHirFriends = (Button) findViewById(R.id.btn_hir_friends);
        btnHirFriends.setOnClickListener(this);
        btnHirStrangers = (Button) findViewById(R.id.btn_hir_strangers);
        btnHirStrangers.setOnClickListener(this);
        btnHirNoOne = (Button) findViewById(R.id.btn_hir_no_one);
        btnHirNoOne.setOnClickListener(this);

        btnAllowRateEveryone = (Button) findViewById(R.id.btn_allow_rate_everyone);
        btnAllowRateEveryone.setOnClickListener(this);
        btnAllowRateFriends = (Button) findViewById(R.id.btn_allow_rate_friends);
        btnAllowRateFriends.setOnClickListener(this);
        btnAllowRateNoOne = (Button) findViewById(R.id.btn_allow_rate_no_one);
        btnAllowRateNoOne.setOnClickListener(this);

        spLanguages = (Spinner) findViewById(R.id.sp_languages);
        // Saves the code of whichever language the spinner reports as selected, so a selection set
        // by code, not only one made by the user, can be written to preferences.
        spLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mSelectLanguagesAdapter != null) {
                    PreferencesUtils.saveLanguageRecognition(mSelectLanguagesAdapter.getItem(position).getCode());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        tvAppVersionValue = (TextView) findViewById(R.id.tv_app_version_value);
        // The version is a literal here and again in the email subject in onStopArchiving, so both
        // must be changed together.
        tvAppVersionValue.setText("0.8.4");
        // Tapping the version archives the trace logs so they can be sent
        tvAppVersionValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask can be executed only once, so each tap builds a fresh archiver with
                // this activity as its listener.
                mArchiverTraceLog = new ArchiverTraceLog(SettingsActivity.this);
                mArchiverTraceLog.execute();
            }
        });

        // Shows the default highlight for two groups while the server request is pending; the
        // allow-rate group stays blank until then.
        selectSmr(PersonSettings.SHOW_TO_EVERYONE);
        selectHir(PersonSettings.SHOW_TO_EVERYONE);

        // Ordered broadcast to the search app's package; LanguageDetailsListener is passed as the
        // final receiver, so it runs last and reads the result extras filled in by the recognizer,
        // starting from RESULT_OK and no initial extras.
        Intent intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        intent.setPackage("com.google.android.googlequicksearchbox");
        sendOrderedBroadcast(intent, null, new LanguageDetailsListener(), null, Activity.RESULT_OK, null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to the screen reloads the settings from the server
        // and repaints them.
        UiUtils.showProgressDialog(SettingsActivity.this, getString(R.string.retrieving_settings));
        Api.getInstance().getPersonSettings(new Api.ApiCallback<PersonSettings>() {
            @Override
            public void onSuccess(PersonSettings responseObject) {
                UiUtils.cancelProgressDialog();
                // The server values replace the defaults before isSettingsLoaded opens the
                // buttons, so the first click sends real values rather than the field defaults.
                selectSmr(responseObject.getShowRate());
                selectHir(responseObject.getShowEval());
                selectAllowRate(responseObject.getAllowRate());
                isSettingsLoaded = true;
            }

            @Override
            public void onFailure(Exception exception) {
                // On failure isSettingsLoaded keeps its value, so on a first load the buttons stay
                // inert until a later onStart succeeds.
                Log.e(TAG, exception.getMessage(), exception);
                UiUtils.cancelProgressDialog();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mArchiverTraceLog != null) {
            mArchiverTraceLog.cancel(true);
        }
    }

    /**
     * Stores the value first and then paints exactly one button of the group as selected; a value
     * that matches no case still updates the field but leaves the backgrounds unchanged.
     */
    private void selectSmr(int value) {
        mSmrSelectedItem = value;
        switch (mSmrSelectedItem) {
            case PersonSettings.SHOW_TO_EVERYONE:
                btnSmrEveryone.setBackground(mBackgroundSelectedButton);
                btnSmrFriends.setBackground(mBackgroundUnselectedButton);
                btnSmrStrangers.setBackground(mBackgroundUnselectedButton);
                btnSmrNoOne.setBackground(mBackgroundUnselectedButton);
                break;
            case PersonSettings.SHOW_TO_STRANGERS:
                btnSmrEveryone.setBackground(mBackgroundUnselectedButton);
                btnSmrFriends.setBackground(mBackgroundUnselectedButton);
                btnSmrStrangers.setBackground(mBackgroundSelectedButton);
                btnSmrNoOne.setBackground(mBackgroundUnselectedButton);
                break;
            case PersonSettings.SHOW_TO_FRIENDS:
                btnSmrEveryone.setBackground(mBackgroundUnselectedButton);
                btnSmrFriends.setBackground(mBackgroundSelectedButton);
                btnSmrStrangers.setBackground(mBackgroundUnselectedButton);
                btnSmrNoOne.setBackground(mBackgroundUnselectedButton);
                break;
            case PersonSettings.SHOW_TO_NO_ONE:
                btnSmrEveryone.setBackground(mBackgroundUnselectedButton);
                btnSmrFriends.setBackground(mBackgroundUnselectedButton);
                btnSmrStrangers.setBackground(mBackgroundUnselectedButton);
                btnSmrNoOne.setBackground(mBackgroundSelectedButton);
                break;
        }
    }

    /**
     * Same pattern as selectSmr for the hir group, whose value is sent as showEval.
     */
    private void selectHir(int value) {
        mHirSelectedItem = value;
        switch (mHirSelectedItem) {
            case PersonSettings.SHOW_TO_EVERYONE:
                btnHirEveryone.setBackground(mBackgroundSelectedButton);
                btnHirFriends.setBackground(mBackgroundUnselectedButton);
                btnHirStrangers.setBackground(mBackgroundUnselectedButton);
                btnHirNoOne.setBackground(mBackgroundUnselectedButton);
                break;
            case PersonSettings.SHOW_TO_STRANGERS:
                btnHirEveryone.setBackground(mBackgroundUnselectedButton);
                btnHirFriends.setBackground(mBackgroundUnselectedButton);
                btnHirStrangers.setBackground(mBackgroundSelectedButton);
                btnHirNoOne.setBackground(mBackgroundUnselectedButton);
                break;
            case PersonSettings.SHOW_TO_FRIENDS:
                btnHirEveryone.setBackground(mBackgroundUnselectedButton);
                btnHirFriends.setBackground(mBackgroundSelectedButton);
                btnHirStrangers.setBackground(mBackgroundUnselectedButton);
                btnHirNoOne.setBackground(mBackgroundUnselectedButton);
                break;
            case PersonSettings.SHOW_TO_NO_ONE:
                btnHirEveryone.setBackground(mBackgroundUnselectedButton);
                btnHirFriends.setBackground(mBackgroundUnselectedButton);
                btnHirStrangers.setBackground(mBackgroundUnselectedButton);
                btnHirNoOne.setBackground(mBackgroundSelectedButton);
                break;
        }
    }

    /**
     * Three-button variant for the allow-rate group; an unknown value is stored without changing
     * any background.
     */
    private void selectAllowRate(int value) {
        mAllowRateSelectedItem = value;
        switch (mAllowRateSelectedItem) {
            case PersonSettings.ALLOW_RATE_NO_ONE:
                btnAllowRateEveryone.setBackground(mBackgroundUnselectedButton);
                btnAllowRateFriends.setBackground(mBackgroundUnselectedButton);
                btnAllowRateNoOne.setBackground(mBackgroundSelectedButton);
                break;
            case PersonSettings.ALLOW_RATE_FRIENDS:
                btnAllowRateEveryone.setBackground(mBackgroundUnselectedButton);
                btnAllowRateFriends.setBackground(mBackgroundSelectedButton);
                btnAllowRateNoOne.setBackground(mBackgroundUnselectedButton);
                break;
            case PersonSettings.ALLOW_RATE_EVERYONE:
                btnAllowRateEveryone.setBackground(mBackgroundSelectedButton);
                btnAllowRateFriends.setBackground(mBackgroundUnselectedButton);
                btnAllowRateNoOne.setBackground(mBackgroundUnselectedButton);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before the first successful load are ignored, so the defaults are never sent to
        // the server.
        if (!isSettingsLoaded) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_smr_everyone:
                selectSmr(PersonSettings.SHOW_TO_EVERYONE);
                break;
            case R.id.btn_smr_friends:
                selectSmr(PersonSettings.SHOW_TO_FRIENDS);
                break;
            case R.id.btn_smr_strangers:
                selectSmr(PersonSettings.SHOW_TO_STRANGERS);
                break;
            case R.id.btn_smr_no_one:
                selectSmr(PersonSettings.SHOW_TO_NO_ONE);
                break;
            case R.id.btn_hir_everyone:
                selectHir(PersonSettings.SHOW_TO_EVERYONE);
                break;
            case R.id.btn_hir_friends:
                selectHir(PersonSettings.SHOW_TO_FRIENDS);
                break;
            case R.id.btn_hir_strangers:
                selectHir(PersonSettings.SHOW_TO_STRANGERS);
                break;
            case R.id.btn_hir_no_one:
                selectHir(PersonSettings.SHOW_TO_NO_ONE);
                break;
            case R.id.btn_allow_rate_everyone:
                selectAllowRate(PersonSettings.ALLOW_RATE_EVERYONE);
                break;
            case R.id.btn_allow_rate_friends:
                selectAllowRate(PersonSettings.ALLOW_RATE_FRIENDS);
                break;
            case R.id.btn_allow_rate_no_one:
                selectAllowRate(PersonSettings.ALLOW_RATE_NO_ONE);
                break;
        }

        // Every click sends all three values, not just the changed one; for example tapping
        // btn_hir_friends while showRate is SHOW_TO_EVERYONE and allowRate is ALLOW_RATE_NO_ONE
        // sends that pair together with SHOW_TO_FRIENDS as showEval.
        PersonSettings personSettings = new PersonSettings();
        personSettings.setShowRate(mSmrSelectedItem);
        personSettings.setShowEval(mHirSelectedItem);
        personSettings.setAllowRate(mAllowRateSelectedItem);

        UiUtils.showProgressDialog(SettingsActivity.this, getString(R.string.updating_settings));
        Api.getInstance().updatePersonSettings(personSettings, new Api.ApiCallback<PersonSettings>() {
            @Override
            public void onSuccess(PersonSettings responseObject) {
                UiUtils.cancelProgressDialog();
                // Repaints from the reply so the buttons show what the server returned, which may
                // differ from what was tapped.
                selectSmr(responseObject.getShowRate());
                selectHir(responseObject.getShowEval());
                selectAllowRate(responseObject.getAllowRate());
            }

            @Override
            public void onFailure(Exception exception) {
                // The highlight already set by the click is left as it is; the user is told of the
                // failure only through the dialog.
                Log.e(TAG, exception.getMessage(), exception);
                UiUtils.cancelProgressDialog();
                UiUtils.showSimpleDialog(SettingsActivity.this,
                        getString(R.string.error_title),
                        getString(R.string.error_updating_settings),
                        null);
            }
        });
    }

    @Override
    public void onStartArchiving() {
        // A new dialog for each run; onStopArchiving and onCancelArchiving dismiss it, so they
        // rely on this method having run first.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    @Override
    public void onStopArchiving(File zipFile) {
        mProgressDialog.dismiss();
        mArchiverTraceLog = null;
        if (zipFile != null) {
            // The file is shared as a content URI so the mail app can read it; the authority
            // string has to match the FileProvider declared for the app.
            Uri zipFileUri = FileProvider.getUriForFile(SettingsActivity.this, "ai.z1.fileprovider", zipFile);

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "logs@app.example" });
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Zero-One Android App 0.8.4 Logs");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "My logs...");
            intent.putExtra(Intent.EXTRA_STREAM, zipFileUri);
            try {
                // The chooser lets the user pick a sending app; if no activity can handle the send
                // intent, startActivity throws ActivityNotFoundException and a toast is shown
                // instead.
                startActivity(Intent.createChooser(intent, "Send email"));
            } catch (ActivityNotFoundException ex) {
                UiUtils.showToast(SettingsActivity.this, "There are no email clients installed.", Toast.LENGTH_LONG);
            }
        } else {
            UiUtils.showToast(SettingsActivity.this, "Zip archive with log files was not created.", Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onCancelArchiving() {
        mProgressDialog.dismiss();
        mArchiverTraceLog = null;
    }

    /**
     * Declared as an inner class, not static, so it can reach the spinner, the adapter field and
     * the activity as a Context.
     */
    public class LanguageDetailsListener extends BroadcastReceiver {

        private String languagePreference;
        private List<String> supportedLanguages;

        @Override
        public void onReceive(Context context, Intent intent) {
            // getResultExtras(true) returns an empty bundle when no receiver added extras, so the
            // checks below are safe and both fields stay null if the search app did not answer.
            Bundle extra = getResultExtras(true);
            if (extra.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                languagePreference = extra.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                // The device's preferred recognition language is stored only when no language has
                // been stored yet, so an earlier user choice is kept.
                if (TextUtils.isEmpty(PreferencesUtils.getLanguageRecognition())) {
                    PreferencesUtils.saveLanguageRecognition(languagePreference);
                }
            }
            if (extra.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                supportedLanguages = extra.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            }

            // Reads and parses the asset off the main thread; onPostExecute then fills the spinner
            // on the main thread.
            new AsyncTask<Void, Void, ArrayList<Language>>() {
                // Position in the result list of the stored language, or -1 while no match has
                // been found.
                private int mDefaultIndexLanguage = -1;

                @Override
                protected ArrayList<Language> doInBackground(Void... params) {
                    String languageJSONString = ResourceUtils.readAsset(SettingsActivity.this, "languages.json");
                    ArrayList<Language> languages = new ArrayList<>();

                    String selectedLanguage = PreferencesUtils.getLanguageRecognition();
                    try {
                        JSONArray allLanguagesJSONArray = new JSONArray(languageJSONString);
                        if (supportedLanguages != null) {
                            // The outer loop follows the recognizer's order, so the spinner lists
                            // languages in that order; codes missing from languages.json are
                            // dropped, and the inner break keeps only the first JSON entry per
                            // code. Example: supported [a, b] with only b in the file gives a
                            // one-item list.
                            for (String supportedLanguage: supportedLanguages) {
                                for (int i = 0; i < allLanguagesJSONArray.length(); i++) {
                                    JSONObject json = allLanguagesJSONArray.getJSONObject(i);
                                    String code = json.getString("code");
                                    if (code.equals(supportedLanguage)) {
                                        if (supportedLanguage.equals(selectedLanguage)) {
                                            // Taken before the add, so the size equals the index
                                            // the new item will occupy.
                                            mDefaultIndexLanguage = languages.size();
                                        }
                                        String name = json.getString("name");
                                        languages.add(new Language(code, name));
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) { }

                    // When the stored code is not in the list, the device preference is looked up
                    // instead and stored even if it is not found either, in which case the index
                    // stays -1; a null device preference matches nothing and is stored as null.
                    if (mDefaultIndexLanguage == -1) {
                        for (int i = 0; i < languages.size(); i++) {
                            if (languages.get(i).getCode().equals(languagePreference)) {
                                mDefaultIndexLanguage = i;
                                break;
                            }
                        }
                        PreferencesUtils.saveLanguageRecognition(languagePreference);
                    }

                    return languages;
                }

                @Override
                protected void onPostExecute(ArrayList<Language> result) {
                    mSelectLanguagesAdapter = new SelectLanguagesAdapter(SettingsActivity.this, result);
                    spLanguages.setAdapter(mSelectLanguagesAdapter);
                    // With -1 the spinner keeps its default first position, and the selection
                    // listener may then store that item's code.
                    if (mDefaultIndexLanguage >= 0) {
                        spLanguages.setSelection(mDefaultIndexLanguage);
                    }
                }

            }.execute();
        }
    }
}
