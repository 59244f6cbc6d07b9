/*
 * Asks for the SEND_SMS permission on the web view controller's activity and sends a payment SMS
 * only once it is granted. When the permission is granted, the message goes out through SmsSender
 * with the given sent and delivery intents. On denial or on onForbidden, the current page's
 * progress dialog is dismissed and the user is returned to the main page or shown a permission
 * prompt. Each outcome logs its own event.
 */
package com.brivovia.payment.permission;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.brivovia.payment.core.webview.SdkWebViewController;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.permission.PermissionCallback;
import com.brivovia.payment.lib.permission.PermissionManager;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.util.SmsSender;
import com.brivovia.payment.ui.PageController;

public class SmsPermission {
    protected final static String logTag = "SMSPremission";

    public static void requestSmsPayment(final String smsnumber, final String smsContent, final PendingIntent sentIntent, final PendingIntent deliveryIntent) {
        PermissionManager.getInstance().requestPermissions(SdkWebViewController.getInstance().getActivity(), new String[]{Manifest.permission.SEND_SMS}, new PermissionCallback() {
            @Override
            public void onSuccess(Bundle data) {

            }

            @Override
            public void onGranted(String permission) {
                // The grant is checked again against the application context; if that check fails,
                // nothing is sent and no event is logged.
                if (ActivityCompat.checkSelfPermission(GlobalConfig.appContext, Manifest.permission.SEND_SMS)
                        == PackageManager.PERMISSION_GRANTED) {
                    SmsSender.send(smsnumber, smsContent, sentIntent, deliveryIntent);
                    Logs.event(logTag, "payAllowSendSMS");
                }
            }

            @Override
            public void onDenied(String permission) {
                PageController pageController = SdkWebViewController.getInstance().getPageController();
                // Without a page controller the page is left as it is, but the deny event is still
                // logged.
                if (pageController != null) {
                    pageController.getCurrentPage().dismissProgressDialogSafety();
                    pageController.goToPageMain();
                }
                Logs.event(logTag, "payDenySendSMS");
            }

            @Override
            public void onForbidden(String permission) {
                PageController pageController = SdkWebViewController.getInstance().getPageController();
                if (pageController != null) {
                    pageController.getCurrentPage().dismissProgressDialogSafety();
                    // The prompt text is the "permissionSMS" resource string, sized using the
                    // controller's screen width.
                    pageController.showPermissionPromptDialog(ResourceStrings.getString("permissionSMS"), SdkWebViewController.getInstance().getScreenWidth());
                }
                Logs.event(logTag, "payForbiddenSendSMS");
            }
        });
    }
}
