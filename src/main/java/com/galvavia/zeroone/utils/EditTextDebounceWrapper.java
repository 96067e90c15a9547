/*
 * Delays text-change handling on an EditText until typing pauses. After each edit, the listener
 * decides whether the text really changed. If it did, any pending callback is dropped and a new
 * one is scheduled mDelay ms later. Only the last edit in a burst leads to onDebounce, which
 * receives the field's text as it reads when the delay ends.
 */
package com.galvavia.zeroone.utils;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextDebounceWrapper {
    private EditText mEditText;
    private Handler mInputHandler;
    private Runnable mInputCallback;
    private int mDelay;
    private EditTextDebounceWrapperListener mListener;

    public EditTextDebounceWrapper(EditText editText, int delay, EditTextDebounceWrapperListener listener) {
        mEditText = editText;
        mDelay = delay;
        mListener = listener;

        // The no-argument Handler binds to the calling thread's Looper, so the wrapper must be
        // built on a thread that has one, and the callback runs on that thread.
        mInputHandler = new Handler();
        mInputCallback = new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    // Reads the field when the delay ends, so the listener gets the latest text,
                    // not the text of the edit that scheduled this run.
                    String line = mEditText.getText().toString();
                    mListener.onDebounce(line);
                }
            }
        };
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mListener != null) {
                    String line = mEditText.getText().toString();
                    if (mListener.didTextChange(line)) {
                        // Removing the pending run first is what makes this a debounce. With a 300
                        // ms delay, edits at 0 and 200 ms fire once, at 500 ms.
                        mInputHandler.removeCallbacks(mInputCallback);
                        mInputHandler.postDelayed(mInputCallback, mDelay);
                    }
                }
            }
        });
    }


    public interface EditTextDebounceWrapperListener {
        boolean didTextChange(String line);

        void onDebounce(String line);
    }


    /**
     * Default behaviour: every edit counts as a change, and the debounce callback does nothing.
     */
    public static class SimpleEditTextDebounceWrapperListener implements EditTextDebounceWrapper.EditTextDebounceWrapperListener {

        @Override
        public boolean didTextChange(String line) {
            return true;
        }

        @Override
        public void onDebounce(String line) {

        }
    }
}
