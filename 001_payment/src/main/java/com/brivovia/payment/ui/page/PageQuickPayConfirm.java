/*
 * A payment confirmation page that, once started, chooses a payment type for the selected product
 * and asks the user to confirm a quick payment in a dialog. initLayout reads the product from the
 * page data into info and returns an empty vertical root. onStart then sets the parent root's
 * visibility from parentPage and runs the type selection. The selection either shows an
 * "unavailable" dialog or stores the first usable type in selectedType and shows the confirm
 * dialog. The confirm dialog is built once and kept in SMSOrderCreateDialog, but its message is
 * rebuilt from styled text segments on every show.
 */
package com.brivovia.payment.ui.page;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.dialog.MessageDialog;
import com.brivovia.payment.lib.dialog.MessageDialog.Builder;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.ui.style.DeviceCompat;
import com.brivovia.payment.lib.ui.text.TextSpanUtil;
import com.brivovia.payment.lib.ui.text.TextSpanUtil.MessageObject;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.ui.config.BaseWidgetCtrl;
import com.brivovia.payment.ui.config.PageQuickPayConfirmConfig;

import java.util.ArrayList;
import java.util.List;

public class PageQuickPayConfirm extends CommonPayPage {
	
	/**
	 * Used as BASE_TAG and as the tag for every Logs.event call on this page.
	 */
	private static String Tag = "QuickPayConfirmPage";
	
	private LinearLayout pageRoot;
	/**
	 * Parsed into _config on the first initLayout call.
	 */
	private String config_file = "PageQuickPayConfirm.json";
	private PageQuickPayConfirmConfig _config;
	
	/**
	 * Page ids like this one (10002) are what parentPage and startPage compare against and pass,
	 * for example 10000 and 10001.
	 */
	public PageQuickPayConfirm() {
		BASE_TAG = Tag;
		pageId = 10002;
	}

	@Override
	protected void setTitleText(TextView view) {
		view.setText(ResourceStrings
				.getString("productListPageTitleTxt"));
	}

	@Override
	protected View initLayout(Context context) {
		// Parsing only when _config is null means a rebuilt layout reuses the already parsed
		// config.
		if (_config == null) {
			_config =  PageQuickPayConfirmConfig.parse(BaseWidgetCtrl.readConfigJson(config_file));
		}
		LayoutParams rl = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		pageRoot = new LinearLayout(context);
		pageRoot.setLayoutParams(rl);
		pageRoot.setGravity(Gravity.CENTER);
		pageRoot.setOrientation(LinearLayout.VERTICAL);
		
		// With no bundle, info keeps whatever value it already had. A bundle without "productInfo"
		// fails here, because the dialog message reads info.
		Bundle bundle = this.getData();
		if(bundle != null){
			info = (Product)bundle.getSerializable("productInfo");
			if(info == null) {
				throw new RuntimeException("No Product Selected");
			}
		}
		
		return pageRoot;
	}
	
	private void autoSelectPayTypeController(Context context) {
		
		// Defaults to true, so if the Google Play API lookup throws, the filter is still told
		// Google Play is ready.
		boolean isGooglePlayReady = true;
		try {
			isGooglePlayReady = getGooglePlayAPI().isReady();
		} catch (Exception e) {
			// keep the default
		}

		List<PaymentType> payType_unfilter_list = PayTypeFilter.newFilterPayType(
				context, info, isGooglePlayReady);

		// Copies the filtered list in order while dropping NINEGAMETEST, so index 0 stays the
		// filter's first choice.
		List<PaymentType> payType_list = new ArrayList<PaymentType>();
		for (int i = 0; i < payType_unfilter_list.size(); i++) {
			if (payType_unfilter_list.get(i) != PaymentType.NINEGAMETEST) {
				payType_list.add(payType_unfilter_list.get(i));
			}
		}

		// The unavailable dialog casts baseContext to Activity, so baseContext must be an Activity
		// here.
		if (payType_list.size() <= 0) {
			Logs.event(Tag, "Quick Pay", "pt=" + "Unavailable");
			PaymentFailDialog
					.getInstance()
					.showPaymentUnAvailableDialog((Activity) baseContext, BASE_TAG,
							screenWidth);
		} else {
			// For example, if the filter returns [NINEGAMETEST, A, B], the copy is [A, B] and A is
			// chosen.
			selectedType = payType_list.get(0);
			showQuickPayConfirmDialog(context);
			Logs.event(Tag, "Show Paypage");
		}

	}
	
	@Override
	protected void SMSOrderCreate(Context context) {
		
		// Here SMS order creation only requests the SMS permission.
		requestSendSMSPermission();

	}
	
	private void showQuickPayConfirmDialog(Context context) {
		// The dialog is created only on the first call; later calls skip straight to refreshing
		// the message and showing it.
		if (SMSOrderCreateDialog == null ) {
			
			String tip = ResourceStrings.getString("quickDialogTips");
			String message = ResourceStrings.getString("quickDialogTips");
			Builder builder = new Builder(context, tip, message,
					ResourceStrings.getString("quickConfirmDialogBtn"), screenWidth,
					new ABSCallBack() {
						@Override
						public void call(Object... obj) {
							try {
								Logs.event(Tag, "Confirm Pay", "rs=" + "Yes");
								
								if(SMSOrderCreateDialog != null && SMSOrderCreateDialog.isShowing()){
									SMSOrderCreateDialog.dismiss();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Runs even if the dismiss above threw, and passes the button
							// arguments on unchanged.
							mABSCallBack.call(obj);
						}
					});

			builder.setCloseEnabled(true);
			builder.setCloseCallBack(new ABSCallBack() {

				@Override
				public void call(Object... params) {
					// Close does nothing unless the dialog is showing. Otherwise it logs "No",
					// dismisses, and opens page 10000 with this page's data and request code
					// 10000.
					if (SMSOrderCreateDialog != null && SMSOrderCreateDialog.isShowing()) {
						try {
							Logs.event(Tag, "Confirm Pay", "rs=" + "No");
							SMSOrderCreateDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						startPage(10000, getData(), 10000);
				} 
				}

			});

			// Text is aligned left, or right in right-to-left mode, matching the layout direction.
			if (!DeviceCompat.isRtl()) {
				builder.setGravity(Gravity.LEFT);
			} else {
				builder.setGravity(Gravity.RIGHT);
			}
			
			// On right-to-left devices whose osVersion string equals "2.3.5", this overrides the
			// right alignment set just above back to left.
			if (DeviceCompat.isRtl()
					&& !TextUtils.isEmpty(GlobalConfig.osVersion)
					&& GlobalConfig.osVersion
							.equalsIgnoreCase("2.3.5")) {
				builder.setGravity(Gravity.LEFT);
			}

			SMSOrderCreateDialog = builder.create();
			// Not cancelable, so the Back key cannot dismiss it; only the confirm or close buttons
			// do.
			SMSOrderCreateDialog.setCancelable(false);
		}

		// The static message is updated on every call, so a reused dialog still shows text for the
		// current info.
		MessageDialog.updateMessage(getQuickPayConfirmDialogMsg());

		if (!SMSOrderCreateDialog.isShowing()) {
			SMSOrderCreateDialog.show();
		}
	}
	
	/**
	 * Joins six segments in order: lead, amount, unit, name, tail and footer. Each is sized with
	 * countIntByScreen(25, screenWidth), and amount and name are also colored. For type 2 the text
	 * reads "    <tips4> 1 <currency> = <rate> <name><tips5>\n    <tips3>". Otherwise it reads "
	 * <tips1> <price> <currency><tips2> <name>\n\n    <tips3>".
	 */
	private SpannableStringBuilder getQuickPayConfirmDialogMsg(){
		MessageObject leadText = new MessageObject();
  	    CharacterStyle[] leadStyles = new CharacterStyle[1];
        leadStyles[0] = TextSpanUtil.sizeSpan(PageUtil
                .countIntByScreen(25, screenWidth));
        leadText.styles = leadStyles;
        
        if(info.getType() == 2){
        	leadText.text = "    " + getStringResource("quickDialogTips4") + " "; 
        }
        else{
        	leadText.text = "    " + getStringResource("quickDialogTips1") + " ";
        }
        
        
        MessageObject amountText = new MessageObject();
        CharacterStyle[] amountStyles = new CharacterStyle[2];
        amountStyles[0] = TextSpanUtil.colorSpan(-36340);
		amountStyles[1] = TextSpanUtil.sizeSpan(PageUtil
                .countIntByScreen(25, screenWidth));
		amountText.styles = amountStyles;
		
		if(info.getType() == 2){
			amountText.text = "1";
		}
		else{
			amountText.text = info.getPrice();
		}

		
        MessageObject unitText = new MessageObject();
        CharacterStyle[] unitStyles = new CharacterStyle[1];
        unitStyles[0] = TextSpanUtil.sizeSpan(PageUtil
                .countIntByScreen(25, screenWidth));
        unitText.styles = unitStyles;
       
        if (info.getType() == 2) {
			// For type 2, right-to-left mode uses a fixed literal connector in place of " = ".
			if (!DeviceCompat.isRtl()) {
				unitText.text = " " + info.getCurrencyId()
						+ " = ";
			} else {
				unitText.text = " " + info.getCurrencyId()
						+ " يساوي ";
			}			
		} 
		else {
			unitText.text = " " + info.getCurrencyId()
					+ getStringResource("quickDialogTips2")
					+ " ";
		}
        
        MessageObject nameText = new MessageObject();
        CharacterStyle[] nameStyles = new CharacterStyle[2];
        nameStyles[0] = TextSpanUtil.colorSpan(-36340);
		nameStyles[1] = TextSpanUtil.sizeSpan(PageUtil
                .countIntByScreen(25, screenWidth));
		nameText.styles = nameStyles;
		
		if(info.getType() == 2){
			nameText.text = info.getRate() + " " +  info.getName();
		}
		else{
			nameText.text = info.getName();
		}
		
        MessageObject tailText = new MessageObject();
        CharacterStyle[] tailStyles = new CharacterStyle[1];
        tailStyles[0] = TextSpanUtil.sizeSpan(PageUtil
                .countIntByScreen(25, screenWidth));
        tailText.styles = tailStyles;
        
        if(info.getType() == 2){
        	tailText.text = getStringResource("quickDialogTips5") + "\n";
        }
        else{
        	tailText.text = "\n\n";
        }
		
        MessageObject footerText = new MessageObject();
        CharacterStyle[] footerStyles = new CharacterStyle[1];
        footerStyles[0] = TextSpanUtil.sizeSpan(PageUtil
                .countIntByScreen(25, screenWidth));
        footerText.styles = footerStyles;
        
        if (!DeviceCompat.isRtl()) {
        	footerText.text = "    " + getStringResource("quickDialogTips3");
		}else{
			footerText.text = "    " + getStringResource("quickDialogTips3");
		}
        

		MessageObject[] parts;
		
		// Both directions use the same segment order; the layout direction itself handles
		// right-to-left display.
		if (!DeviceCompat.isRtl()) {
			parts = new MessageObject[6];
			parts[0] = leadText;
			parts[1] = amountText;
			parts[2] = unitText;
			parts[3] = nameText;
			parts[4] = tailText;
			parts[5] = footerText;
		} else {
			parts = new MessageObject[6];
			parts[0] = leadText;
			parts[1] = amountText;
			parts[2] = unitText;
			parts[3] = nameText;
			parts[4] = tailText;
			parts[5] = footerText;
		}
		
		return TextSpanUtil.build(parts);
	}
	
	@Override
	protected void onRetryDialogCancelled() {
		// A cancelled retry dialog closes the page only when it was opened from page 10001.
		if(parentPage == 10001){
			finish();
		}
	}

	@Override
	public void onPagePrepare() {
		// Clears the page reference before the page is prepared.
		this.page = null;
	}

	@Override
	public void onConfigurationChanged(Context context) {
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// The parent root is shown only when this page was opened from page 10001 and is removed
		// from layout otherwise.
		if (parentPage == 10001) {
			getParentRootLayout().setVisibility(View.VISIBLE);
		} else {
			getParentRootLayout().setVisibility(View.GONE);
		}

		// Runs on every start, so returning to this page repeats the selection and shows the
		// confirm dialog again.
		autoSelectPayTypeController(baseContext);
	}
}
