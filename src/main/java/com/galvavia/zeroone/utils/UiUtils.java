/*
 * Helpers for the app's dialogs, soft keyboard, toasts and login text. A single static reference
 * ties showProgressDialog to cancelProgressDialog, so they work as a pair. The other methods keep
 * no state and act only on the Context, Activity or TextView passed in.
 */
package com.galvavia.zeroone.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavia.zeroone.R;

public class UiUtils {
    /**
     * Holds only the most recently shown progress dialog. Showing a new one overwrites the
     * reference, so cancelProgressDialog can reach only the latest.
     */
    private static ProgressDialog sProgressDialog;
    public static void showProgressDialog(Context context, String text) {
        sProgressDialog = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog_Alert_Custom);
        sProgressDialog.setMessage(text);
        sProgressDialog.setIndeterminate(true);
        // Back presses cannot dismiss it, so the caller must end it with cancelProgressDialog.
        sProgressDialog.setCancelable(false);
        sProgressDialog.show();
    }

    public static void cancelProgressDialog() {
        // Makes the call a no-op before any dialog is shown or after it has been dismissed.
        if(sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.cancel();
        }
    }

    public static void showSimpleDialog(Context context, String title, String text, DialogInterface.OnClickListener positiveClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert_Custom)
                .setMessage(text)
                .setNegativeButton(R.string.ok, positiveClickListener);
        // A null or empty title leaves the dialog with no title bar.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        // Tapping outside or pressing back won't close it, so the OK button is the only way out.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void showKeyboard(Activity context) {
        // Both keyboard helpers act on the view that has focus now. With no focused view, nothing
        // happens.
        View view = context.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    public static void hideKeyboard(Activity context) {
        View view = context.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        // Centers the toast vertically instead of using the default position.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setText(message);
        toast.show();
    }

    /**
     * Shows the login screens' info text with Terms and Conditions, Privacy Policy as white links.
     */
    public static void showLoginInfo(TextView tvInfo, final String tag) {
        String loginInfoText = tvInfo.getContext().getString(R.string.login_company_info);
        SpannableString ss = new SpannableString(loginInfoText);
        // Each phrase must appear word for word in login_company_info. Otherwise indexOf returns
        // -1 and setSpan is given a negative start. Only the first occurrence of each phrase gets
        // a span.
        for (final String link : new String[] {"Terms and Conditions", "Privacy Policy"}) {
            int start = loginInfoText.indexOf(link);
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // A click only logs the phrase under the caller's tag.
                    Log.v(tag, "Click on " + link);
                }
            }, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.WHITE), start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvInfo.setText(ss);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        tvInfo.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
