package com.brivovia.payment.sdk.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of the payment web page. BridgeChromeClient calls handleBackUrl when the pay site
 * has sent the user back (a back.htm URL of the payment server); the page's listener then runs
 * once per loaded order.
 */
public class BridgeWebView extends WebView {

    private Runnable backUrlListener;
    private boolean backHandled;

    public BridgeWebView(Context context) {
        super(context);
    }

    /** What to do when the back URL is reached. */
    public void setBackUrlListener(Runnable listener) {
        this.backUrlListener = listener;
    }

    /** Loads url and arms the back handling again. */
    @Override
    public void loadUrl(String url) {
        // Re-armed before loading so the new order's back URL triggers the listener again.
        backHandled = false;
        super.loadUrl(url);
    }

    /**
     * Stops the page and runs the listener; later calls (more progress steps or keywords of the
     * same URL) do nothing.
     */
    public void handleBackUrl(WebView view) {
        // A back URL can be reported several times while it loads; only the first report counts.
        if (backHandled) {
            return;
        }
        backHandled = true;
        // Stopping the load keeps the back page from being shown.
        view.stopLoading();
        // Without a listener the page is only stopped.
        if (backUrlListener != null) {
            backUrlListener.run();
        }
    }
}
