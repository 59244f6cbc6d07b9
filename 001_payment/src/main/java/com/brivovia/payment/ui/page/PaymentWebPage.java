package com.brivovia.payment.ui.page;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.sdk.web.BridgeChromeClient;
import com.brivovia.payment.sdk.web.BridgeWebView;
import com.brivovia.payment.sdk.web.WebViewUtils;
import com.brivovia.payment.ui.BasePage;

/**
 * Page 10009: the pay site of a web order (pay_url, titled pay_title). When the site sends the
 * user back (BridgeChromeClient sees the back URL), the order goes on to the processing page
 * 10003 with this page's data (trade_id, order_time, ext_info).
 */
public class PaymentWebPage extends BasePage {

	private final String Tag = "PaymentWebPage";
	private BridgeWebView webView;

	{
		BASE_TAG = "PaymentWebPage";
		pageId = 10009;
	}

	@Override
	protected View initLayout(Context ctx) {
		webView = new BridgeWebView(ctx);
		webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		WebViewUtils.setup(webView);
		webView.setWebChromeClient(new BridgeChromeClient(ctx));
		return webView;
	}

	@Override
	protected void initListener(Context ctx) {
		webView.setBackUrlListener(new Runnable() {
			@Override
			public void run() {
				// Logged with the order's trade_id before leaving; the data bundle goes on
				// unchanged.
				Logs.event(Tag, "Web Pay", "oid=" + getData().getString("trade_id") + "&desc=back from pay site");
				startPage(10003, getData(), pageId);
			}
		});
	}

	@Override
	protected void initData(Context ctx) {
	}

	/** The page instance is cached, so each visit loads the url of the order it was given. */
	@Override
	public void onStart() {
		super.onStart();
		// Loaded in onStart, not initData, so a cached page shows the current order's site each
		// time.
		webView.loadUrl(getData().getString("pay_url"));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops any load still running when the page leaves the screen.
		webView.stopLoading();
	}

	@Override
	protected void setTitleText(TextView pageTitle) {
		pageTitle.setText(getData().getString("pay_title"));
	}

	/** Back steps through the site's history first. */
	@Override
	public boolean onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// false leaves the back press to the caller once the site has no history left.
		return false;
	}

	@Override
	public void onConfigurationChanged(Context ctx) {
	}
}
