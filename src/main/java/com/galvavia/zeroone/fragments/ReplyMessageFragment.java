/*
 * Reply dialog built on BaseTextDialogFragment, adding a reply button that passes the typed text
 * to a listener and a cancel button that only closes the dialog.
 */
package com.galvavia.zeroone.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.galvavia.zeroone.R;

public class ReplyMessageFragment extends BaseTextDialogFragment {
    public static final String TAG = ReplyMessageFragment.class.getSimpleName();

    private ReplyMessageFragmentListener mListener;

    public static ReplyMessageFragment newInstance() {
        return new ReplyMessageFragment();
    }

    @Override
    protected AlertDialog.Builder setupCustomDialog() {
        AlertDialog.Builder dialogBuilder = super.setupCustomDialog();
        dialogBuilder.setPositiveButton(R.string.reply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    // The text is read when the button is pressed; with no listener set the dialog
                    // simply closes and the text is lost.
                    mListener.clickOnReply(etMessage.getText().toString());
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        return dialogBuilder;
    }

    public void setListener(ReplyMessageFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by whoever opens the dialog, to receive the reply text.
     */
    public interface ReplyMessageFragmentListener {
        void clickOnReply(String message);
    }
}
