/*
 * Shows a referral code in a dialog with a Copy button, which puts the code on the clipboard and
 * shows a toast, and a Close button. The code travels in the fragment's arguments and is read in
 * onCreate, and the clipboard service is looked up in onActivityCreated.
 */
package com.galvavia.zeroone.fragments;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.utils.UiUtils;

public class CreatingReferralCodeDialogFragment extends DialogFragment {

    public static final String TAG = "com.galvavia.zeroone.fragments.CreatingReferralCodeDialogFragment";

    private static final String REFERRAL_CODE = "referral_code";

    private ClipboardManager mClipboardManager;
    private String mReferralCode;

    /**
     * The code goes in arguments rather than a field, since the framework restores arguments when
     * it recreates the fragment.
     */
    public static CreatingReferralCodeDialogFragment newInstance(String referralCode) {
        CreatingReferralCodeDialogFragment dialogFragment = new CreatingReferralCodeDialogFragment();

        Bundle args = new Bundle();
        args.putString(REFERRAL_CODE, referralCode);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReferralCode = getArguments().getString(REFERRAL_CODE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView view = (TextView) UiUtils.getLayoutInflater(getActivity()).inflate(R.layout.fragment_creating_referral_code_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert_Custom);
        builder.setView(view);

        view.setText(mReferralCode);

        builder.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copy does nothing, and shows no toast, if the clipboard service was not obtained
                // or the code is null or empty.
                if (mClipboardManager != null && !TextUtils.isEmpty(mReferralCode)) {
                    // TAG also serves as the clip's label.
                    mClipboardManager.setPrimaryClip(ClipData.newPlainText(TAG, mReferralCode));
                    UiUtils.showToast(getActivity(), getString(R.string.notification_copy_referral_code), Toast.LENGTH_SHORT);
                }
            }
        });

        // A null listener means Close only dismisses the dialog.
        builder.setNegativeButton(R.string.close, null);

        return builder.create();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        }
    }
}
