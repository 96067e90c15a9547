/*
 * Shows a modal dialog that asks for a referral code and reports the outcome to the listener given
 * through setListener. OK passes a non-empty code to onEnterReferralCode and closes the dialog.
 * Skip calls onSkip and always closes it. The soft keyboard opens with the dialog, and touches
 * outside do not close it.
 */
package com.galvavia.zeroone.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galvavia.zeroone.R;
import com.galvavia.zeroone.utils.UiUtils;

public class UsingReferralCodeDialogFragment extends DialogFragment {
    public static final String TAG = "com.galvavia.zeroone.fragments.UsingReferralCodeDialogFragment";

    /**
     * Not saved in arguments or state, so an instance the framework recreates has no listener.
     * Then OK never closes the dialog and Skip only dismisses it.
     */
    private UsingReferralCodeDialogFragmentListener mListener;

    public static UsingReferralCodeDialogFragment newInstance() {
        return new UsingReferralCodeDialogFragment();
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public UsingReferralCodeDialogFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LinearLayout rootView = (LinearLayout) UiUtils.getLayoutInflater(getActivity()).inflate(R.layout.fragment_using_referral_code_dialog, null);
        final EditText etReferralCode = (EditText) rootView.findViewById(R.id.et_referral_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert_Custom);
        builder.setView(rootView);
        // Null listeners here only create the buttons. getButton returns them only once the dialog
        // is shown, so onShow attaches the real handlers, and these do not close the dialog on
        // their own.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.skip, null);
        final AlertDialog dialog = builder.create();

        //диалог не закрывается при нажатии вне диалога
        dialog.setCanceledOnTouchOutside(false);
        //клавиатура отображается при открытии диалога
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // кнопки переопределяются, чтобы диалог не закрывался автоматически
                Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String refCode = etReferralCode.getText().toString();

                        // An empty field keeps the dialog open. Whitespace counts as non-empty and
                        // is passed on as typed.
                        if (mListener != null && !TextUtils.isEmpty(refCode)) {
                            mListener.onEnterReferralCode(refCode);
                            dialog.dismiss();
                        }
                    }
                });


                Button btnSkip = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onSkip();
                        }
                        dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    public void setListener(UsingReferralCodeDialogFragmentListener listener) {
        this.mListener = listener;
    }

    public interface UsingReferralCodeDialogFragmentListener {

        /**
         * Called only with non-empty text, just before the dialog is dismissed.
         */
        void onEnterReferralCode(String referralCode);

        /**
         * Called when Skip is pressed, before the dialog is dismissed.
         */
        void onSkip();
    }
}
