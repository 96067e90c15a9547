package com.galvavia.zeroone.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galvavia.zeroone.R;

public class UiUtils {
    /**
     * Only the most recently shown progress dialog is kept here, and cancelProgressDialog closes
     * that one alone.
     */
    private static ProgressDialog sProgressDialog;
    public static void showProgressDialog(Context context, String text) {
        sProgressDialog = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog_Alert_Custom);
        sProgressDialog.setMessage(text);
        sProgressDialog.setIndeterminate(true);
        // Back presses and outside taps can't close it, so it stays up until cancelProgressDialog
        // is called.
        sProgressDialog.setCancelable(false);
        sProgressDialog.show();
    }

    public static void cancelProgressDialog() {
        // Does nothing when no dialog was ever shown or the current one is already closed.
        if(sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.cancel();
        }
    }

    public static void showSimpleDialog(Context context, String title, String text, DialogInterface.OnClickListener positiveClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert_Custom)
                .setMessage(text)
                .setNegativeButton(R.string.ok, positiveClickListener);
        // A null or empty title leaves the dialog without a title area.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        // With cancelling off, the OK button is the only way to close the dialog.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void showKeyboard(Activity context) {
        // The keyboard is tied to the focused view, so nothing happens when no view has focus.
        View view = context.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    public static void hideKeyboard(Activity context) {
        // Without a focused view there is no window token to hide against, so the call is skipped.
        View view = context.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater;
    }

    public static void showToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context, message, duration);
        // Places the toast at the vertical centre of the screen, with no offset.
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setText(message);
        toast.show();
    }
}
