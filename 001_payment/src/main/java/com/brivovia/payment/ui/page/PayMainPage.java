/*
 * Builds the main payment-method page: initLayout parses the layout config once, reads the Product
 * from the page data, adds a price or info header, sizes the icons for the current orientation,
 * asks PayTypeFilter which payment types to offer and adds one clickable row per type through
 * addMenu and getMenuItem. initLayout must run before addMenu, because it creates pageRoot,
 * imgparams and _config, which every row uses. A row click stores the chosen type in selectedType,
 * forwards to mABSCallBack and logs the time since the list was shown. startPay, guarded by _lock,
 * is reset to 0 in initLayout and set to 1 by the first SMS confirmation.
 */
package com.brivovia.payment.ui.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.dialog.DialogFactory;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.ui.style.DeviceCompat;
import com.brivovia.payment.lib.ui.style.DrawableFactory;
import com.brivovia.payment.lib.ui.style.LayoutMetrics;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.ui.config.BaseWidgetCtrl;
import com.brivovia.payment.ui.config.PayMainPageConfig;

import java.util.List;

public class PayMainPage extends CommonPayPage {

	/**
	 * Used as the log tag for every event here, and copied into BASE_TAG by the constructor.
	 */
	private static String Tag = "PayMainPage";

	private PayMainPageConfig _config;

	private LinearLayout pageRoot;

	/**
	 * Icon edge lengths before scaling; PageUtil.countIntByScreen with screenWidth turns them into
	 * the pixel size used for imgparams.
	 */
	private int imageLandscapeHeight = 68;
	private int imagePortraitHeight = 88;

	/**
	 * One LayoutParams object shared by every menu icon, so resizing it in onConfigurationChanged
	 * changes all rows at once.
	 */
	private LinearLayout.LayoutParams imgparams;

	/**
	 * Read through BaseWidgetCtrl.readConfigJson only on the first initLayout, while _config is
	 * still null.
	 */
	private String config_file = "PayMainPage.json";

	/**
	 * Set at the end of initLayout; the row click handler subtracts it from the current time to
	 * log how long the list was open.
	 */
	private long mPaylistShowTime;

	/**
	 * BASE_TAG is later passed to the payment-unavailable dialog.
	 */
	public PayMainPage() {
		BASE_TAG = Tag;
		pageId = 10000;
	}

	/**
	 * Builds one row: a RelativeLayout whose own width and height come from menuLayout unscaled,
	 * holding an optional hot badge and a LinearLayout with icon, label and arrow. Top margin and
	 * all inner sizes and margins go through countIntByScreen.
	 */
	@SuppressLint("RtlHardcoded")
	private View getMenuItem(final Context context, final MenuItem item) {
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
				_config.payTypeMenu.menuLayout.params.width,
				_config.payTypeMenu.menuLayout.params.height);

		rootParams.setMargins(0,
				PageUtil.countIntByScreen(item.marginTop, screenWidth), 0, 0);
		RelativeLayout resultLayout = new RelativeLayout(context);
		resultLayout.setLayoutParams(rootParams);
		// The selector switches between the normal and pressed colours, so the row shows press
		// feedback.
		resultLayout.setBackgroundDrawable(DrawableFactory.createSelector(
				DrawableFactory.getNormalColor(),
				DrawableFactory.getPressedColor()));
		resultLayout.setClickable(true);
		resultLayout.setFocusable(true);

		// setHotImg
		if (item.hot) {
			RelativeLayout.LayoutParams hotParams = new RelativeLayout.LayoutParams(
					PageUtil.countIntByScreen(
							_config.payTypeMenu.hotImg.params.width,
							screenWidth),
					PageUtil.countIntByScreen(
							_config.payTypeMenu.hotImg.params.height,
							screenWidth));
			ImageView hotImg = new ImageView(context);
			hotImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Placement rules come from the config as an array; a null array leaves the badge with
			// no rules.
			if (_config.payTypeMenu.hotImg.rule != null) {
				for (int i = 0; i < _config.payTypeMenu.hotImg.rule.length; i++) {
					hotParams.addRule(_config.payTypeMenu.hotImg.rule[i]);
				}
			}

			// In a right-to-left layout the images are loaded with an extra rotation argument (90
			// for the badge, 180 for the arrow).
			if (!DeviceCompat.isRtl()) {
				hotImg.setImageDrawable(getDrawable(context,
						"uc.9game.hot.png"));
			} else {
				hotImg.setImageDrawable(getDrawable(context,
						"uc.9game.hot.png", 90.0F));
			}
			hotImg.setLayoutParams(hotParams);
			resultLayout.addView(hotImg);
		}

		// setContentLayout
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Same as the badge: a null rule array leaves the content layout with default placement.
		if (_config.payTypeMenu.itemLayout.rule != null) {
			for (int i = 0; i < _config.payTypeMenu.itemLayout.rule.length; i++) {
				p.addRule(_config.payTypeMenu.itemLayout.rule[i]);
			}
		}

		p.setMargins(
				PageUtil.countIntByScreen(
						_config.payTypeMenu.itemLayout.params.marginLeft,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.payTypeMenu.itemLayout.params.marginTop,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.payTypeMenu.itemLayout.params.marginRight,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.payTypeMenu.itemLayout.params.marginBottom,
						screenWidth));

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(_config.payTypeMenu.itemLayout.orientation);
		contentLayout.setLayoutParams(p);
		contentLayout.setGravity(_config.payTypeMenu.itemLayout.gravity);

		ImageView iconimg = new ImageView(context);
		iconimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The shared imgparams, sized in initLayout from the orientation.
		iconimg.setLayoutParams(imgparams);
		iconimg.setImageDrawable(item.icon);

		LinearLayout.LayoutParams txtp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		txtp.setMargins(
				PageUtil.countIntByScreen(
						_config.payTypeMenu.itemText.params.marginLeft,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.payTypeMenu.itemText.params.marginTop,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.payTypeMenu.itemText.params.marginRight,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.payTypeMenu.itemText.params.marginBottom,
						screenWidth));

		// With a positive weight the label takes the spare space in the content layout, pushing
		// the arrow to the far end.
		txtp.weight = _config.payTypeMenu.itemText.params.weight;

		TextView lbl = new TextView(context);
		lbl.setLayoutParams(txtp);
		lbl.setText(item.label);
		lbl.setTextSize(_config.payTypeMenu.itemText.textSize);
		lbl.setTextColor(_config.payTypeMenu.itemText.textColor);
		lbl.setGravity(_config.payTypeMenu.itemText.gravity);

		// OS version 2.3.5 in a right-to-left layout overrides the configured label gravity with
		// left-aligned text.
		if (DeviceCompat.isRtl()
				&& !TextUtils.isEmpty(GlobalConfig.osVersion)
				&& GlobalConfig.osVersion.equalsIgnoreCase("2.3.5")) {
			lbl.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}

		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
				PageUtil.countIntByScreen(
						_config.payTypeMenu.rightArrow.params.width,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.payTypeMenu.rightArrow.params.height,
						screenWidth));

		ImageView arrowImg = new ImageView(context);
		arrowImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (!DeviceCompat.isRtl()) {
			arrowImg.setImageDrawable(getDrawable(context,
					"uc.9game.rightarrow.png"));
		} else {
			arrowImg.setImageDrawable(getDrawable(context,
					"uc.9game.rightarrow.png", 180.0F));
		}
		arrowImg.setLayoutParams(arrowParams);

		// A right-to-left layout adds the children in reverse order, arrow first and icon last,
		// which pairs with the rotated arrow image.
		if (!DeviceCompat.isRtl()) {
			contentLayout.addView(iconimg);
			contentLayout.addView(lbl);
			contentLayout.addView(arrowImg);
		} else {
			contentLayout.addView(arrowImg);
			contentLayout.addView(lbl);
			contentLayout.addView(iconimg);
		}
		resultLayout.addView(contentLayout);
		
		// The callback runs before the duration is logged; the duration is milliseconds since
		// initLayout finished.
		resultLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// JUST CALL THE CALLBACK
				item.callback.call();
				long duration = System.currentTimeMillis() - mPaylistShowTime;
				Logs.event(Tag, "Paylist Duration", "duration=" + duration);
			}

		});
		return resultLayout;
	}

	/**
	 * The dialog is built once and reused; later calls only show it again if it is not already
	 * showing.
	 */
	@Override
	protected void SMSOrderCreate(Context context) {
		if (null == SMSOrderCreateDialog) {
			SMSOrderCreateDialog = DialogFactory
					.createDialog(
							context,
							screenWidth,
							ResourceStrings
									.getString("smsOrderCreateDialogTitle"),
							ResourceStrings
									.getString("smsOrderCreateDialogTips"),
							ResourceStrings
									.getString("dialogContinuePayBtnTxt"),
							false, new ABSCallBack() {

								@Override
								public void call(Object... args) {
									// NEXT STEP IS SEND SMS
									synchronized (_lock) {
										if (startPay == 1) {
											return;
										} else {
											startPay = 1;
										}
									}
									Logs.event(Tag, "Confirm SMS");
									if (SMSOrderCreateDialog != null
											&& SMSOrderCreateDialog.isShowing()) {
										SMSOrderCreateDialog.dismiss();
									}
									// The dialog is dismissed before the SMS permission request
									// starts.
									requestSendSMSPermission();
								}
							});
			SMSOrderCreateDialog.setCancelable(true);
		}

		if (!SMSOrderCreateDialog.isShowing()) {
			SMSOrderCreateDialog.show();
		}
	}

	/**
	 * Wraps a payment type in a MenuItem and appends its row to pageRoot. The row callback records
	 * the type in selectedType before forwarding the click arguments to mABSCallBack.
	 */
	public void addMenu(Context context, final PaymentType type, boolean hot,
			int marginTop) {
		MenuItem item = new MenuItem();
		item.marginTop = marginTop;
		item.hot = hot;

		item.callback = new ABSCallBack() {
			@Override
			public void call(Object... args) {
				selectedType = type;
				mABSCallBack.call(args);
			}
		};

		// Picks the icon asset and the label string key for each type. A type not listed leaves
		// icon and label null, and the row is still added.
		switch (type) {
		case SMS:
			item.icon = this.getDrawable(context, "uc.9game.mobile.png");
			item.label = ResourceStrings.getString("menuPhoneNoTxt");
			break;
		case CREDIT_CARD:
			item.icon = this.getDrawable(context,
					"uc.9game.creditcard.png");
			item.label = ResourceStrings
					.getString("menuCreditCardPayTxt");
			break;
		case GOOGLEWALLET:
			item.icon = this.getDrawable(context, "uc.9game.google.png");
			item.label = ResourceStrings
					.getString("menuGoogleWalletPayTxt");
			break;
		case NINEGAMETEST:
			item.icon = this.getDrawable(context, "uc.9game.test.png");
			item.label = ResourceStrings
					.getString("menuBrivoViaTestPayTxt");
			// The test type always gets margin 6 and no hot badge, whatever the caller passed.
			item.marginTop = 6;
			item.hot = false;
			break;
		case PAYTM_WALLET:
			item.icon = this.getDrawable(context, "uc.9game.paytm.png");
			item.label = ResourceStrings.getString("menuPayTMTxt");
			break;
		case CASH_U:
			item.icon = this.getDrawable(context, "uc.9game.cashu.png");
			item.label = ResourceStrings.getString("menuCashUTxt");
			break;
		case DEBIT_CARD:
			item.icon = this.getDrawable(context,
					"uc.9game.debitcard.png");
			item.label = ResourceStrings.getString("menuDebitCardTxt");
			break;
		case NET_BANK:
			item.icon = this.getDrawable(context, "uc.9game.ebank.png");
			item.label = ResourceStrings.getString("menuNetBankTxt");
			break;
		case ONE_CARD:
			item.icon = this.getDrawable(context, "uc.9game.onecard.png");
			item.label = ResourceStrings.getString("menuOneCardTxt");
			break;
		case UNIPIN_EXPRESS:
			item.icon = this.getDrawable(context, "uc.9game.unipin.png");
			item.label = ResourceStrings
					.getString("menuUnipinExpress");
			break;
		case CARRIER_BILLING:
			item.icon = this.getDrawable(context,
					"uc.9game.carrier.billing.png");
			item.label = ResourceStrings
					.getString("menuCarrierBilling");
			break;
		case TELKOMSEL_VOUCHER:
			item.icon = this.getDrawable(context,
					"uc.9game.telkomsel.voucher.png");
			item.label = ResourceStrings
					.getString("menuTelkomselVoucher");
			break;
		case XL_VOUCHER:
			item.icon = this.getDrawable(context,
					"uc.9game.xl.voucher.png");
			item.label = ResourceStrings.getString("menuXLVoucher");
			break;
		case MOL:
			item.icon = this.getDrawable(context,
					"uc.9game.mol.png");
			item.label = ResourceStrings.getString("menuMOL");
			break;
		case ATM:
			item.icon = this.getDrawable(context,
					"uc.9game.e_bank.png");
			item.label = ResourceStrings.getString("menuATM");
			break;
		case CODA_SEVEN:
			item.icon = this.getDrawable(context,
					"uc.9game.store.png");
			item.label = ResourceStrings.getString("menuCodaSeven");
			break;
		default:
			break;
		}

		View v = getMenuItem(context, item);
		pageRoot.addView(v);
	}

	/**
	 * Builds the page root, the header and one row per allowed payment type, then shows the
	 * unavailable dialog if no type is left.
	 */
	@Override
	protected View initLayout(final Context context) {
		// Parsed only while _config is null, so later calls on the same instance reuse the first
		// result.
		if (_config == null)
			_config = PayMainPageConfig.parse(BaseWidgetCtrl
					.readConfigJson(config_file));
		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
				_config.pageRoot.params.width, _config.pageRoot.params.height);

		pageRoot = new LinearLayout(context);

		pageRoot.setLayoutParams(rootParams);
		pageRoot.setGravity(_config.pageRoot.gravity);
		pageRoot.setOrientation(_config.pageRoot.orientation);

		// Clears the SMS confirmation guard, so a fresh page can confirm again.
		synchronized (_lock) {
			startPay = 0;
		}

		Bundle data = getData();
		// A null bundle skips both headers; info then keeps whatever value it already had.
		if (null != data) {
			info = (Product) data.getSerializable("productInfo");
			if (null == info) {
				// A bundle without "productInfo" stops page creation with an exception.
				throw new RuntimeException("No Product Selected");
			}

			// Type 1 shows the price; a right-to-left layout puts the currency first ("USD 0.99"
			// instead of "0.99 USD"). Type 2 shows only the app name.
			if (info.getType() == TYPE_ITEM) {
				// SHOW AMOUNT INFO
				if (!DeviceCompat.isRtl()) {
					pageRoot.addView(PageSectionComponent
							.getContentHeaderWithPrice(
									context,
									data.getString("app_name"),
									info.getName(), info.getPrice() + " "
											+ info.getCurrencyId(),
									_config.withPriceHeader));
				} else {
					// RIGHT TO LEFT
					pageRoot.addView(PageSectionComponent
							.getContentHeaderWithPrice(
									context,
									data.getString("app_name"),
									info.getName(), info.getCurrencyId() + " "
											+ info.getPrice(),
									_config.withPriceHeader));
				}
			}

			// Both checks are independent ifs on the product type, so at most one header matches.
			if (info.getType() == 2) {
				// ONLY INFO
				pageRoot.addView(PageSectionComponent
						.getContentHeaderWithOutPrice(
								context,
								data.getString("app_name"),
								_config.withoutPriceHeader));
			}
		}

		// Landscape uses 68; any other orientation uses 88.
		int height = this.imageLandscapeHeight;
		if (baseContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			height = this.imagePortraitHeight;
		}

		final int h = PageUtil.countIntByScreen(height, screenWidth);

		imgparams = new LinearLayout.LayoutParams(h, h);

		// CHECK IF USE GOOGLEPLAY
		boolean isGooglePlayAPISupported = true;
		try {
			isGooglePlayAPISupported = getGooglePlayAPI().isBillingSupported();
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<PaymentType> dynamicList = PayTypeFilter.newFilterPayType(context, info,
				isGooglePlayAPISupported);

		// Only the first row gets the hot badge and the top margin from LayoutMetrics; the rest
		// get margin 6. For three types, row 0 is hot and rows 1 and 2 are not, unless row 0 is
		// the test type, which addMenu forces to non-hot.
		for (int i = 0; i < dynamicList.size(); i++) {
			addMenu(context, dynamicList.get(i), i == 0,
					i == 0 ? LayoutMetrics.getTopMargin(screenWidth) : 6);
		}

		if (dynamicList.size() <= 0) {
			Logs.event(Tag, "Select Type", "pt=Unavailable");
			// baseContext is cast to Activity here, so a non-Activity context throws
			// ClassCastException.
			PaymentFailDialog.getInstance().showPaymentUnAvailableDialog(
					(Activity) baseContext, BASE_TAG, screenWidth);
		} else {
			Logs.event(Tag, "Show Paypage");
		}
		mPaylistShowTime = System.currentTimeMillis();
		return pageRoot;
	}

	/**
	 * Recomputes the icon size with the current screenWidth and writes it into the shared
	 * imgparams; it calls no layout request itself.
	 */
	@Override
	public void onConfigurationChanged(Context context) {

		if (baseContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final int h = PageUtil.countIntByScreen(imageLandscapeHeight,
					screenWidth);
			imgparams.width = h;
			imgparams.height = h;
		} else {
			final int h = PageUtil.countIntByScreen(imagePortraitHeight,
					screenWidth);
			imgparams.width = h;
			imgparams.height = h;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Per-row data passed from addMenu to getMenuItem.
	 */
	private class MenuItem {
		int marginTop;
		String label;
		Drawable icon;
		ABSCallBack callback;
		boolean hot;
	}

	@Override
	protected void setTitleText(TextView v) {
		v.setText(ResourceStrings.getString("payMainPageTitle"));

	}
}
