package com.brivovia.payment.sdk.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivovia.payment.lib.logger.Logs;

/**
 * Settings shared by the SDK's web views.
 */
public class WebViewUtils {

    private static final String TAG = "WebViewUtils";

    /**
     * Parts of a payment-server URL: its host, and the path it serves under (which stays when a
     * payment.server setting moves the host). A URL with one of these and "back.htm" ends the web
     * payment (BridgeChromeClient).
     */
    public static String[] urlKeywords = {"paysdk.example", "/sdk/"};

    /**
     * JavaScript and DOM storage on; web links open in the view itself, other schemes (bank or
     * wallet apps, tel:) go to the app that handles them.
     */
    public static void setup(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning false lets the view load http(s) itself; a null URL is left to the
                // view as well.
                if (url == null || url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                try {
                    // Other schemes, e.g. tel:, go to another app through ACTION_VIEW.
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Logs.w(TAG, "no app for " + url);
                }
                // true even after a failure, so the view never tries to load a scheme it cannot
                // show.
                return true;
            }
        });
    }
}
