package com.brivovia.payment.lib.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

/**
 * Spinning progress dialogs.
 */
public class DialogUtils {

    /** A progress dialog, not shown yet; an empty title leaves out the title bar. */
    public static ProgressDialog createProgressDialog(Context context, String title, String message,
            DialogInterface.OnCancelListener onCancel) {
        ProgressDialog dialog = new ProgressDialog(context);
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        // Indeterminate: a spinner with no progress value.
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(onCancel);
        return dialog;
    }

    /** Creates the progress dialog and shows it unless the activity is finishing. */
    public static ProgressDialog showProgressDialog(Activity activity, String title, String message,
            DialogInterface.OnCancelListener onCancel) {
        ProgressDialog dialog = createProgressDialog(activity, title, message, onCancel);
        // Showing a dialog on a finishing activity fails with a window error. The dialog is
        // returned either way and then stays unshown.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }
}
