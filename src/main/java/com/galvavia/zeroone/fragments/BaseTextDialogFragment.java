/*
 * Shows a text-entry dialog whose microphone button fills the message field through speech
 * recognition, for subclasses to build on. A SpeechRecognizer is created in onStart and released
 * in onStop. A mic tap goes through startRecognition, which checks audio permission and takes a
 * language from saved preferences or, failing that, from an ordered broadcast to the recognizer,
 * before startRecognitionProcess starts listening. Recognizer callbacks then write the recognized
 * words after the text the field held when speech began, and isRecognitionProcess records whether
 * a session is running so that a second tap stops it.
 */
package com.galvavia.zeroone.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.utils.PreferencesUtils;
import com.galvavia.zeroone.utils.UiUtils;

import java.util.ArrayList;

public abstract class BaseTextDialogFragment extends DialogFragment implements RecognitionListener {

    /**
     * Both views are bound in setupCustomDialog and stay null until the dialog is built.
     */
    protected EditText etMessage;
    protected ImageView ivRecognizeVoice;

    /**
     * Request code matched in onRequestPermissionsResult, so a mic tap resumes after the user
     * grants audio access.
     */
    private final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
    private SpeechRecognizer mSpeechRecognizer;
    protected Animation mAlphaBlinkingAnimation;

    /**
     * Set to true in startRecognitionProcess and set back to false by results, an error, a stop
     * tap or onStop, which makes the mic button act as a toggle.
     */
    protected boolean isRecognitionProcess = false;
    /**
     * Field text captured when speech begins, with recognized words written after it; because each
     * partial result rewrites from this prefix, partials replace each other rather than pile up.
     */
    private String mMessagePrefix;
    /**
     * Sent as the calling package of each recognition request.
     */
    private String mPackageName = "";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = setupCustomDialog().create();
        // Makes the soft keyboard appear as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAlphaBlinkingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_blinking);
        mPackageName = getContext().getApplicationContext().getPackageName();

    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
            mSpeechRecognizer.setRecognitionListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop, cancel and destroy release the recognizer and end a running session. Nulling it
        // makes later mic taps return early.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
            isRecognitionProcess = false;
            ivRecognizeVoice.clearAnimation();
        }
    }

    /**
     * Returns the builder rather than a dialog, so onCreateDialog creates whatever a subclass
     * override sets up. This version inflates the message field and mic button and wires the
     * button to startRecognition.
     */
    protected AlertDialog.Builder setupCustomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert_Custom);

        LayoutInflater inflater = UiUtils.getLayoutInflater(getActivity());
        View view = inflater.inflate(R.layout.fragment_custom_mic_dialog, null);

        etMessage = (EditText) view.findViewById(R.id.et_message);
        ivRecognizeVoice = (ImageView) view.findViewById(R.id.iv_recognize_voice);
        ivRecognizeVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecognition();
            }
        });

        builder.setView(view);

        return builder;
    }

    protected void startRecognition() {
        if (mSpeechRecognizer == null) {
            return;
        }

        // A tap while listening ends the session instead of starting another.
        if (isRecognitionProcess) {
            stopRecognitionProcess();
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult, which calls this method again
                // once access is granted.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
            } else {

                // A language saved from an earlier broadcast reply is reused, so the broadcast is
                // skipped.
                String languageRecognition = PreferencesUtils.getLanguageRecognition();
                if (!TextUtils.isEmpty(languageRecognition)) {
                    startRecognitionProcess(languageRecognition);
                } else {
                    if (getActivity() != null) {
                        // Ask the recognizer for its preferred language; recognition starts in the receiver
                        BroadcastReceiver listener = new LanguageDetailsListener();
                        getActivity().sendOrderedBroadcast(
                                RecognizerIntent.getVoiceDetailsIntent(getActivity()), null, listener,
                                null, Activity.RESULT_OK, null, null);
                    } else {
                        // Without an activity no broadcast can be sent, so recognition starts with
                        // no language extra.
                        startRecognitionProcess(null);
                    }
                }
            }
        }
    }

    /**
     * Marks the session as running and builds a free-form recognition intent with partial results
     * on. The mic icon blinks until a result, an error or a stop clears it. A null or empty
     * language leaves EXTRA_LANGUAGE out.
     */
    private void startRecognitionProcess(String language) {

        isRecognitionProcess = true;

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mPackageName);
        if (!TextUtils.isEmpty(language)) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }

        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        mSpeechRecognizer.startListening(intent);

        ivRecognizeVoice.startAnimation(mAlphaBlinkingAnimation);
    }

    private void stopRecognitionProcess() {
        // The flag and animation are reset here directly rather than by waiting for a recognizer
        // callback.
        isRecognitionProcess = false;

        mSpeechRecognizer.stopListening();
        mSpeechRecognizer.cancel();

        ivRecognizeVoice.clearAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the audio request is handled; a denial or an empty result array leaves the mic
        // idle.
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecognition();
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {
        // Snapshot of the typed text at the start of speech. Example: with "Buy" typed and "milk"
        // heard, the field shows "Buy milk".
        mMessagePrefix = etMessage.getText().toString();
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
        // An error ends the session as results do, but the field keeps any partial text already
        // written.
        ivRecognizeVoice.clearAnimation();

        isRecognitionProcess = false;
    }

    @Override
    public void onResults(Bundle results) {
        ivRecognizeVoice.clearAnimation();

        isRecognitionProcess = false;

        appendResults(results);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Each partial result rewrites the field from the prefix, so the text grows as words are
        // recognized without repeating.
        appendResults(partialResults);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    /**
     * Uses only the first candidate, and a missing or empty list leaves the field unchanged. A
     * null or empty prefix writes the speech alone, with no leading space. The cursor then moves
     * to the end.
     */
    private void appendResults(Bundle results) {
        ArrayList<String> matches = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if (matches != null && !matches.isEmpty()) {
            String speech = matches.get(0);
            etMessage.setText(!TextUtils.isEmpty(mMessagePrefix) ?
                    mMessagePrefix + " " + speech : speech);

            etMessage.setSelection(etMessage.getText().length());
        }
    }

    /**
     * Gets the reply to the ordered voice-details broadcast. As an inner class it can reach the
     * fragment's recognizer and start the session itself.
     */
    public class LanguageDetailsListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Passing true makes an empty bundle when the reply has no extras, so the key check
            // below never meets null.
            Bundle results = getResultExtras(true);
            // If the recognizer reports no preferred language, recognition never starts and
            // nothing is saved. Nor does it start once the dialog has stopped and released the
            // recognizer.
            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                String language = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                if (mSpeechRecognizer != null) {
                    startRecognitionProcess(language);
                }

                // The language is saved even when the recognizer is gone, so the next tap skips
                // the broadcast.
                PreferencesUtils.saveLanguageRecognition(language);
            }
        }

    }
}
