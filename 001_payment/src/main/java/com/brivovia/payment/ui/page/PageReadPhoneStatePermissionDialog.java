/*
 * Shows a one-button dialog explaining the read-phone-state permission. Pressing OK dismisses it
 * and sends a message with what = 3 to the caller's handler. getInstance returns a new object each
 * time, so the cached dialog is reused only within one instance.
 */
package com.brivovia.payment.ui.page;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.dialog.DialogFactory;
import com.brivovia.payment.lib.res.ResourceStrings;

/**
 * 
 * 读手机状态权限提示对话框
 *
 */
public class PageReadPhoneStatePermissionDialog {
	
	private static final String CLASS_NAME = "PageCountrySelectingDialog";
	private Dialog permissionPromptDialog = null;
	
    public static PageReadPhoneStatePermissionDialog getInstance() {
        return new PageReadPhoneStatePermissionDialog();
    }
	
	/**
	 * 授权提示
	 * 
	 * @param activity
	 * @param screenWidth
	 * @param handler
	 */
	public void showReadPhoneStatePromptDialog(Activity activity, int screenWidth, final Handler handler) {
		// Built on the first call for this instance; later calls on the same instance reuse it and
		// only show it if it is hidden.
		if (permissionPromptDialog == null) {
			permissionPromptDialog = DialogFactory.createDialog(activity, screenWidth, 
					ResourceStrings.getString("permissionPromptTitle"),
					ResourceStrings.getString("readPhoneStatePromptTips"),
					ResourceStrings.getString("OkBtnTxt"),true, 
					new ABSCallBack() {
				
				@Override
				public void call(Object... params) {
					if (permissionPromptDialog != null) {
						permissionPromptDialog.dismiss();
					}
					Message msg = new Message();
					// The handler must check for what == 3 to react to the OK press.
					msg.what = 3;
					handler.sendMessage(msg);
				}
			});
		
		}
		if (!permissionPromptDialog.isShowing()) {
			permissionPromptDialog.show();
		}	
		
    }
}
