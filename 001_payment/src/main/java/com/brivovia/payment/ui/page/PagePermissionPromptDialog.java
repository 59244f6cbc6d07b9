package com.brivovia.payment.ui.page;

import android.app.Activity;
import android.app.Dialog;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.dialog.DialogFactory;
import com.brivovia.payment.lib.res.ResourceStrings;

/**
 * Tells the user that a permission refused for good is needed (to be allowed in the settings).
 */
public class PagePermissionPromptDialog {

    private Dialog dialog;

    public static PagePermissionPromptDialog getInstance() {
        return new PagePermissionPromptDialog();
    }

    /**
     * Shows the prompt. OK closes it; when no pay page is on screen behind it (the page container
     * 100002 is missing, as when READ_PHONE_STATE is refused before the pay page is built), OK
     * also finishes the activity, since the payment cannot go on.
     */
    public void showPermissionPromptDialog(String message, final Activity activity, int screenWidth) {
        // The callback reads the dialog field, which is set here before show(), so it is never
        // null when OK is tapped.
        dialog = DialogFactory.createDialog(activity, screenWidth,
                ResourceStrings.getString("permissionPromptTitle"), message,
                ResourceStrings.getString("OkBtnTxt"), false, new ABSCallBack() {
                    @Override
                    public void call(Object... args) {
                        // Dismissed before any finish so the dialog does not outlive its window.
                        dialog.dismiss();
                        if (activity.findViewById(100002) == null) {
                            activity.finish();
                        }
                    }
                });
        // A finishing activity gets no dialog; its window is about to go away.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
