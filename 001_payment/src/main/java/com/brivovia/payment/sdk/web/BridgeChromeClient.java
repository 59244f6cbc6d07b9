/*
 * Handles the browser-side events of a payment WebView. On the first progress event it creates a
 * loading dialog, and it dismisses that dialog once progress passes 80. Each progress event also
 * checks the page URL for keywords from WebViewUtils.urlKeywords together with "back.htm", and
 * hands matching pages to BridgeWebView.handleBackUrl. Pop-up windows open in new WebViews that
 * share this client, JavaScript prompts are cancelled, and the file-chooser methods do nothing.
 */
package com.brivovia.payment.sdk.web;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.util.DialogUtils;

public class BridgeChromeClient extends WebChromeClient {

    public static final String TAG = "BridgeChromeClient";
    /**
     * Used to build the dialog and new windows. When it is null, no dialog is made.
     */
    private Context context;

    private ProgressDialog progressDialog = null;
    /**
     * Set only after a dialog is created, and never reset in this class, so at most one dialog is
     * created per client. If creation returns null, the flag stays false and the next progress
     * event tries again.
     */
    private boolean loadingShown = false;
    
    public BridgeChromeClient(Context context) {
        this.context = context;
    }

    private void jumpToY(final WebView view, final int y) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.scrollTo(0, y);
                Log.e("WebView", "jumpToY");
            }
        }, 300L);
    }
    
    /**
     * All three chooser methods end in chooseFileWithCapture, whose body is empty, so
     * filePathCallback is not called here.
     */
    public void chooseFile(ValueCallback<Uri> filePathCallback) {
    	chooseFileWithAccept(filePathCallback, "*/*");
    }

    public void chooseFileWithAccept(ValueCallback<Uri> filePathCallback, String acceptTypes)
    {
		chooseFileWithCapture(filePathCallback, acceptTypes, "");
    }

    public void chooseFileWithCapture(ValueCallback<Uri> filePathCallback, String acceptTypes, String capture)
    {
		// Intentionally empty.
    }
	
    @Override
    public void onCloseWindow(WebView view) {
    	super.onCloseWindow(view);
    }
    
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,	boolean isUserGesture, Message resultMsg) {

        // The new window uses this same client, so its progress events drive the shared dialog and
        // URL checks.
        WebView targetWebView = new WebView(context);
        WebSettings settings = targetWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        targetWebView.setWebChromeClient(this);
        ((WebView.WebViewTransport)resultMsg.obj).setWebView(targetWebView);
        resultMsg.sendToTarget();
        
        WebViewUtils.setup(targetWebView);
        
        settings.setSavePassword(false);

        return true;
    }
    
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        // Every prompt is claimed and answered as cancelled, so the page's script goes on.
        result.cancel();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (!loadingShown) {
            if (context == null) return;
            progressDialog = DialogUtils.createProgressDialog(context, "", ResourceStrings.getString("loadWeb"), null);
            if (progressDialog == null) return;
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            loadingShown = true;
        }

        // Progress 85 dismisses the dialog, while progress 80 does not. Once dismissed,
        // progressDialog is null and loadingShown stays true, so later events neither dismiss nor
        // recreate it.
        if (newProgress > 80 && progressDialog!= null) {
			try {
	            if (progressDialog != null && progressDialog.isShowing()) {
	                progressDialog.dismiss();
	                progressDialog = null;
	            }
			} catch (Exception e) {
				// Dismissing can throw when the page's window is already gone. That is logged and
				// ignored.
				Logs.w(TAG, "user close the webViewPage too fast");
			}
        }
        
        // This runs on every progress event, once for each matching keyword, so handleBackUrl can
        // be called several times for the same page.
        if(view != null && view.getUrl() != null)
        {
        	String url = view.getUrl();
        	
        	// 当出现某些特定关键字时  控制页面跳转
        	for(String keyword : WebViewUtils.urlKeywords){
        		if(url.contains(keyword) && url.contains("back.htm") 
        				&& view instanceof BridgeWebView) {
        			((BridgeWebView)view).handleBackUrl(view);
        		}
        	}
        }
        
        super.onProgressChanged(view, newProgress);
    }
}
