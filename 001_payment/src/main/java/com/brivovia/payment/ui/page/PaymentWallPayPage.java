/*
 * A variant of the amount-list page for web-paid payment types: it reuses the parent layout with
 * its own JSON config, replaces the buy button's click handler and sets a title chosen from
 * pay_type. A click checks the chosen price against the type's min and max, shows a progress
 * dialog and creates the order on a background thread. The outcome is posted to handler on the
 * page's thread. On success the handler stores the order fields in the page bundle, records the
 * order in history and opens page 10009; on failure it shows a failure dialog.
 */
package com.brivovia.payment.ui.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.lib.util.DialogUtils;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.sdk.entity.ProductType;
import com.brivovia.payment.sdk.entity.WapOrderResponse;
import com.brivovia.payment.sdk.order.WapOrderCreator;
import com.brivovia.payment.ui.config.BaseWidgetCtrl;
import com.brivovia.payment.ui.config.PaymentAmtListPageConfig;

public class PaymentWallPayPage extends PaymentAmtListPage {

	private String Tag = "PaymentWallPayPage";
	/**
	 * Written by the background thread before the success message is sent and read by the handler
	 * when that message arrives.
	 */
	private WapOrderResponse response;
	private final int ORDER_CREATE_FAIL = 5;
	private final int PAYMENT_WALL_ORDER_CREATE_SUCCESS = 6;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAYMENT_WALL_ORDER_CREATE_SUCCESS:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The page's own bundle is changed in place; pay_title uses the resource key set
				// by setTitleText, and a null ext_info is stored as "".
				Bundle bundle = getData();
				bundle.putString("pay_title", ResourceStrings.getString(title));
				bundle.putString("order_time", response.getRsp_data().getOrder_time());
				bundle.putString("ext_info", info.getExtInfo() == null ? "" : info.getExtInfo());
				
				bundle.putString("pay_url", response.getRsp_data().getPay_url());
				bundle.putString("trade_id", response.getRsp_data().getTrade_id());
				// The order is written to history before the page switch, using the values just
				// placed in the bundle.
				HistoryOrderDao.insertOrder(baseContext, bundle.getString("trade_id"), bundle.getString("order_time"), bundle.getString("ext_info"));
				startPage(10009, bundle, pageId);
				break;
			case ORDER_CREATE_FAIL:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// msg.obj holds either a resource key or the server error code, depending on which
				// failure branch sent it.
				showOrderCreateFailDialog(msg.obj.toString());
				break;
			}
		}
	};
	private String title = "";
	private String config_file = "PaymentWallPayPage.json";

	{
		BASE_TAG = "PaymentWallPayPage";
		pageId = 10006;
	}

	@Override
	public LinearLayout getBottomPart(Context ctx) {

		// The parent builds the bar and mBuyBtn; setting the listener afterwards replaces any
		// listener the parent set on that button.
		LinearLayout bottomLay = super.getBottomPart(ctx);
		mBuyBtn.setOnClickListener(new OnClickListener() {

			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(View v) {

				// With no amount selected the user is asked to pick one and no order is created.
				if (TextUtils.isEmpty(mPrice)) {
					showSelectPriceDialog();
				} else {
					try {
						// Limits come from the type rule keyed by the type's name and are compared
						// as doubles, e.g. price "120" with max "100" shows the invalid-amount
						// dialog; any exception here skips the range check and the order goes
						// ahead.
						String min = mPaymentType.getType().getType_rule().get(mPaymentType.getName()).getMin_value();
						String max = mPaymentType.getType().getType_rule().get(mPaymentType.getName()).getMax_value();
						if (Double.valueOf(mPrice).compareTo(Double.valueOf(max)) > 0
								|| Double.valueOf(mPrice).compareTo(Double.valueOf(min)) < 0) {
							showMoneyInvalidDialog();
							return;
						}
					} catch (Exception e) {

					}
					info.setPrice(mPrice);
					// Created once, not cancelable by the user, and reused on later clicks.
					if (progressDialog == null) {
						progressDialog = DialogUtils.createProgressDialog(baseContext, ResourceStrings.getString("progressDialogTxt"), ResourceStrings.getString("orderCreatintgTips"), null);
						progressDialog.setCancelable(false);
					}
					if (!progressDialog.isShowing()) {
						progressDialog.show();
					}

					AsyncExecutor.execute(new Runnable() {

						public void run() {
							Bundle b = getData();
							String notifyUrl = b.getString("notify_url");
							String backUrl = b.getString("back_url");
							String attachInfo = b.getString("attach_info");
							String paymenttypestr = b.getString("pay_type");
							PaymentType paymenttype = PaymentType.stringToValue(paymenttypestr);
							Logs.event(Tag, "Select Type", "pt=" + paymenttypestr);

							// Request values are read from the page bundle and info on the
							// background thread; the call returns null or a response with a
							// status.
							response = WapOrderCreator.createOrder(paymenttype, info.getName(), info.getId(),
									ProductType.stringToValue(Integer.toString(info.getType())), info.getPrice(),
									info.getRate(), b.getString("cp_order_id"), notifyUrl, backUrl, info.getCurrencyId(), attachInfo);

							// Three outcomes: no response, a status other than "ok" (case
							// ignored), or success; every path sends one message to the handler.
							if (null == response) {
								Message msg = new Message();
								msg.what = ORDER_CREATE_FAIL;
								msg.obj = "orderCreatintgFailTips";
								handler.sendMessage(msg);
								try {
									Logs.event(Tag, "Place Order", "pt=301&rs=Fail&desc=Network Error Or Other Unknow Reason");
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (!response.getStatus().equalsIgnoreCase("ok")) {
								Message msg = new Message();
								msg.what = ORDER_CREATE_FAIL;
								msg.obj = response.getErrorCode();
								handler.sendMessage(msg);

								try {
									String errorDesc = UIUtil.getMsgByErrorCode(response.getErrorCode(), mPaymentType, info);
									Logs.event(Tag, "Place Order", "pt=301&rs=Fail&desc=" + errorDesc);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								try {
									Logs.event(Tag, "Place Order", "pt=301&rs=Succ&desc=" + response.getRsp_data().getTrade_id());
								} catch (Exception e) {
									e.printStackTrace();
								}
								handler.sendEmptyMessage(PAYMENT_WALL_ORDER_CREATE_SUCCESS);
							}
						}
					});
				}
			}
		});

		return bottomLay;
	}

	@Override
	protected View initLayout(Context ctx) {

		// The page's own config file is parsed once here, before the layout is built by
		// super.initLayout.
		if (_config == null) {
			_config = PaymentAmtListPageConfig.parse(BaseWidgetCtrl.readConfigJson(config_file));
		}

		return super.initLayout(ctx);
	}

	@Override
	protected void setTitleText(TextView pageTitle) {
		// Maps the payment type to a string resource key; for a type not listed, title keeps its
		// earlier value, "" at first.
		String paymentTypeStr = getData().getString("pay_type");
		PaymentType paymentType = PaymentType.stringToValue(paymentTypeStr);
		switch (paymentType) {
		case CASH_U:
			title = "menuCashUTxt";
			break;
		case CREDIT_CARD:
			title = "menuCreditCardPayTxt";
			break;
		case NET_BANK:
			title = "menuNetBankTxt";
			break;
		case NINEGAMETEST:
			title = "menuBrivoViaTestPayTxt";
			break;
		case PAYTM_WALLET:
			title = "menuPayTMTxt";
			break;
		case ONE_CARD:
			title = "menuOneCardTxt";
			break;
		case DEBIT_CARD:
			title = "menuDebitCardTxt";
			break;
		default:
			break;
		}
		pageTitle.setText(ResourceStrings.getString(title));
	}

}
