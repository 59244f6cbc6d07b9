/*
 * Shows two blocking payment-error dialogs, each with one button that logs an exit event tagged
 * with exitTag and finishes the calling activity. Each dialog is built once per instance and
 * reused, and setCancelable(false) plus setCanceledOnTouchOutside(false) leave that button as the
 * only way to close it. getInstance returns a fresh instance every time, so a dialog is reused
 * only by a caller that keeps one instance.
 */
package com.brivovia.payment.ui.page;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.ui.text.TextSpanUtil;
import com.brivovia.payment.lib.dialog.MessageDialog;

/**
 * 支付界面相关提示框。
 */
public class PaymentFailDialog{

	private static final String TAG = "PaymentUnAvailableDialog";
	
	private Dialog paymentUnavailableDialog = null;
	private Dialog googleUnavailableDialog = null;
	
    /**
     * Builds a two-part styled message: the title in bold at a scaled 28 and the content at a
     * scaled 23, both scaled against the width passed in.
     */
    private SpannableStringBuilder getDialogTips(String title,String content,int width) {
        TextSpanUtil.MessageObject item1 = new TextSpanUtil.MessageObject();
        item1.styles = new CharacterStyle[]{TextSpanUtil.sizeSpan(PageUtil.countIntByScreen(28,width)), TextSpanUtil.styleSpan(Typeface.BOLD)};
        item1.text = title;

        TextSpanUtil.MessageObject item2 = new TextSpanUtil.MessageObject();
        item2.styles = new CharacterStyle[]{TextSpanUtil.sizeSpan(PageUtil.countIntByScreen(23,width))};
        item2.text = content;

        return TextSpanUtil.build(new TextSpanUtil.MessageObject[]{item1, item2});
    }
	
	public static PaymentFailDialog getInstance(){
		return new PaymentFailDialog();
	}
	/**
	 * The dialog is created on the first call with a plain message. Every call, the first
	 * included, then passes the styled title and text to MessageDialog.updateMessage before
	 * showing.
	 */
	public void showGoogleUnavailableDialog(final Activity activity,final String exitTag,int screenWidth){
		if (googleUnavailableDialog == null) {
			googleUnavailableDialog = new MessageDialog.Builder(activity
					, ResourceStrings.getString("payError")
					, ResourceStrings.getString("payError")+"\n\n"+ResourceStrings.getString("paymentNoCompletedTxt")
					, ResourceStrings.getString("backToGameBtnTxt")
					, screenWidth
					, new ABSCallBack() {
						public void call(Object... objects) {
							// Dismisses the dialog, logs the exit with exitTag, then finishes the
							// activity that showed it.
							googleUnavailableDialog.dismiss();
							Logs.event(TAG, "Exit Pay", "epp="+exitTag);
							activity.finish();
						}
					}).create();
			googleUnavailableDialog.setCancelable(false);
			googleUnavailableDialog.setCanceledOnTouchOutside(false);
		}
		MessageDialog.updateMessage(getDialogTips(ResourceStrings.getString("payError")
				,"\n\n"+ResourceStrings.getString("paymentNoCompletedTxt")
				, screenWidth));
		if (!googleUnavailableDialog.isShowing()) {
			googleUnavailableDialog.show();
		}
	}
	
	/**
	 * Follows the same flow as showGoogleUnavailableDialog but with the payment-unavailable text,
	 * and its callback logs before it dismisses.
	 */
	public void showPaymentUnAvailableDialog(final Activity activity,final String exitTag,int screenWidth) {
        if (paymentUnavailableDialog == null) {
        	paymentUnavailableDialog = new MessageDialog.Builder(activity
        			,ResourceStrings.getString("payError")
                    , ResourceStrings.getString("payError") +"\n\n" + ResourceStrings.getString("paymentUnavailableTxt")
                    , ResourceStrings.getString("backToGameBtnTxt")
                    , screenWidth
                    , new ABSCallBack() {
	                         public void call(Object... objects) {
	                        	 Logs.event(TAG, "Exit Pay", "epp="+exitTag);
	                        	 if (paymentUnavailableDialog != null && paymentUnavailableDialog.isShowing()) {
	                        		 paymentUnavailableDialog.dismiss();
	                        	 }
	                        	 activity.finish();
	                         }
                    }).create();
        	paymentUnavailableDialog.setCancelable(false);
        	paymentUnavailableDialog.setCanceledOnTouchOutside(false);
        }
        MessageDialog.updateMessage(getDialogTips(ResourceStrings.getString("payError")
                , "\n\n" + ResourceStrings.getString("paymentUnavailableTxt")
                , screenWidth));
        if (!paymentUnavailableDialog.isShowing()) {
        	paymentUnavailableDialog.show();
        }
	}
}
