/*
 * Turns the user's chosen payment type into a server order and then opens the next page in the
 * payment flow. mABSCallBack dispatches on selectedType. Payment-wall types create a WAP order,
 * SMS creates an operator order and sends an SMS, and Google Wallet creates an order and then
 * launches in-app billing. Each order is created on an AsyncExecutor background thread, which
 * reports back through orderCreateHandler messages; those handlers dismiss the progress dialog and
 * start pages by numeric id. The static startPay flag, checked under _lock, stops a second
 * payment-wall or Google order while one is being created, and onStart, onStop and onDestroy reset
 * it and register or unregister the SMS result receivers.
 */
package com.brivovia.payment.ui.page;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.brivovia.payment.core.webview.SdkWebViewController;
import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.billing.google.GoogleBillingResult;
import com.brivovia.payment.lib.billing.google.GooglePurchase;
import com.brivovia.payment.lib.dialog.DialogFactory;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.permission.PermissionCallback;
import com.brivovia.payment.lib.permission.PermissionManager;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.lib.util.SmsSender;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.data.dao.GoogleOrderDao;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.operator.GoogleSyncOrderOperator;
import com.brivovia.payment.sdk.entity.GoogleWalletOrderResponse;
import com.brivovia.payment.sdk.entity.OperatorOrderResponse;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.sdk.entity.ProductType;
import com.brivovia.payment.sdk.entity.WapOrderResponse;
import com.brivovia.payment.sdk.order.GoogleOrderCreator;
import com.brivovia.payment.sdk.order.OperatorOrderApi;
import com.brivovia.payment.sdk.order.WapOrderCreator;
import com.brivovia.payment.ui.BasePage;
import com.brivovia.payment.ui.PageController;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public abstract class CommonPayPage extends BasePage
{

	public static final String Tag = "CommonPayPage";
	/**
	 * A product whose getType() equals this value is ordered directly. Any other product first
	 * opens an amount-list page for the chosen payment type.
	 */
	protected static final int TYPE_ITEM = 1;
	/**
	 * Message codes handled by orderCreateHandler. Background order threads, the SMS result
	 * receiver and the handler itself post them.
	 */
	protected final int ORDER_CREATE_FAIL = 5;
	protected final int SMS_DELIVER_SUCCESS = 10;
	protected final int SMS_DELIVER_FAIL = 11;
	protected final int PAYMENT_WALL_ORDER_CREATE_SUCCESS = 12;
	protected final int APP_BILLING_ORDER_CREATE_SUCCESS = 13;
	protected final int SMS_ORDER_CREATE_SUCCESS = 14;
	// means is creating order currently
	protected static int startPay = 0;
	/**
	 * Guards the check-and-set of startPay. Both are static, so one in-progress flag is shared by
	 * every page instance.
	 */
	protected static final Object _lock = new Object();

	/**
	 * Counts resends after a failed SMS send. It is reset to 0 in onStart, and SmsSendReceiver
	 * resends only while it is below 1, so a send is tried at most twice.
	 */
	protected int SMSRetryTime = 0;

	/**
	 * Broadcast actions for the SMS sent and delivered results; onStart registers one receiver for
	 * each.
	 */
	protected static String SMSSendAction = "SMSSendAction";
	protected static String SMSDeliverAction = "SMSDeliverAction";

	protected Dialog retryDialog;
	/**
	 * Written by the background thread in createPaymentWallOrder and read later on the handler
	 * thread by startPaymentWall.
	 */
	protected WapOrderResponse wapOrderResponse;
	/**
	 * The product being paid for. It must be set before mABSCallBack runs, because every branch
	 * there that orders an item reads info.getType().
	 */
	protected Product info = null;
	/**
	 * Must be non-null when mABSCallBack runs, since a Java switch on a null enum throws
	 * NullPointerException.
	 */
	protected PaymentType selectedType;
	protected boolean registReceiver = false;
	protected Dialog SMSOrderCreateDialog;

	/**
	 * Handles the "sent" result of the SMS PendingIntent. Success moves to the success page; a
	 * failure either schedules one resend or moves to the failure page.
	 */
	class SmsSendReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignores any broadcast that does not carry this page's random smsResultToken. Only
			// sentIntent has that extra, so only results of this page's own sends get through.
			if (intent == null || !smsResultToken.equals(intent.getStringExtra(SMS_RESULT_TOKEN_EXTRA)))
			{
				return;
			}
			// Stays false for every result code except Activity.RESULT_OK, so every radio or PDU
			// error counts toward the retry.
			boolean processPage = false;
			String errorInfo = "Unknown error. No 'errorCode' field.";

			switch (getResultCode())
			{
				case Activity.RESULT_OK:
					// The log line dereferences response and its body. Any exception while
					// building it is caught, so logging can never stop the result from being
					// handled.
					try
					{
						Logs.event(Tag, "Send SMS", "oid=" + response.getRsp_data().getTrade_id() + "&retries=" + SMSRetryTime + "&rs=Succ&desc=start to processPage");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					processPage = true;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					try
					{
						// 如果有错误指示，那么这个Intent的附加信息errorCode包含了芯片返回的具体的错误指示码；
						// 如果没有错误指示，那么errorCode字段将不存在
						if (intent.hasExtra("errorCode") && -10 != intent.getIntExtra("errorCode", -10))
						{
							// -10 is the getIntExtra default here. An absent code, or a code equal
							// to -10, keeps the generic "Unknown error" text.
							errorInfo = "" + intent.getIntExtra("errorCode", -10);
						}
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					try
					{
						Logs.event(Tag, "Send SMS", "oid=" + response.getRsp_data().getTrade_id() + "&retries=" + SMSRetryTime + "&rs=Fail&desc=can not send SMS[Generic failure actions(" + errorInfo + ")]");
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					processPage = false;
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					try
					{
						Logs.event(Tag, "Send SMS", "oid=" + response.getRsp_data().getTrade_id() + "&retries=" + SMSRetryTime + "&rs=Fail&desc=can not send SMS[Radio off failure actions]");
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					processPage = false;
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					try
					{
						Logs.event(Tag, "Send SMS", "oid=" + response.getRsp_data().getTrade_id() + "&retries=" + SMSRetryTime + "&rs=Fail&desc=can not send SMS[Null PDU failure actions]");
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					processPage = false;
					break;
				default:
					try
					{
						Logs.event(Tag, "Send SMS", "oid=" + response.getRsp_data().getTrade_id() + "&retries=" + SMSRetryTime + "&rs=Fail&desc=can not send SMS[Unknow]");
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					processPage = false;
					break;
			}
			if (processPage)
			{
				orderCreateHandler.sendEmptyMessage(SMS_DELIVER_SUCCESS);
			}
			else
			{
				// For example, the first failure finds 0, raises it to 1 and schedules a resend; a
				// second failure finds 1 and posts SMS_DELIVER_FAIL.
				if (SMSRetryTime < 1)
				{
					SMSRetryTime++;
					// Recreates the PendingIntents if they are null, so the resend still reports
					// back to SmsSendReceiver.
					if (sentPI == null)
					{
						sentPI = PendingIntent.getBroadcast(baseContext, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					if (deliverPI == null)
					{
						deliverPI = PendingIntent.getBroadcast(baseContext, 0, deliverIntent, 0);
					}
					// nextInt(5) yields 0 to 4, so the delay is 5 to 9 seconds; a draw of 3 gives
					// 8000 ms before SMS_ORDER_CREATE_SUCCESS sends the SMS again.
					int delay = new Random().nextInt(5) + 5;
					Message msg = new Message();
					msg.what = SMS_ORDER_CREATE_SUCCESS;
					orderCreateHandler.sendMessageDelayed(msg, delay * 1000);
				}
				else
				{
					orderCreateHandler.sendEmptyMessage(SMS_DELIVER_FAIL);
				}
			}
		}
	}

	/**
	 * Delivery reports are registered but ignored. The flow advances only on the sent result.
	 */
	class SmsDeliverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	protected SmsSendReceiver send;
	protected SmsDeliverReceiver deliver;

	protected GoogleWalletOrderResponse googleOrderResp;

	@Override
	public boolean onBackPressed()
	{
		return true;
	}

	@Override
	protected void initData(Context context)
	{

	}

	@Override
	protected void initListener(Context context)
	{

	}

	/**
	 * Asks for SEND_SMS through the host activity. On grant it places the SMS order; on denial it
	 * returns to the main page; when the permission is blocked it shows a prompt explaining why it
	 * is needed.
	 */
	protected void requestSendSMSPermission()
	{
		PermissionManager.getInstance().requestPermissions(SdkWebViewController.getInstance().getActivity(), new String[] { Manifest.permission.SEND_SMS }, new PermissionCallback()
		{
			@Override
			public void onSuccess(Bundle bundle)
			{}

			// permission allows
			@Override
			public void onGranted(String requestCode)
			{
				// Rechecks the real permission state, so the order is placed only if SEND_SMS is
				// actually granted and not merely reported as granted.
				if (ActivityCompat.checkSelfPermission(GlobalConfig.appContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
				{
					Logs.event(Tag, "payAllowSendSMS");
					createSmsOrderAndSendSMSHavePermission();
				}
			}

			// permission denies
			@Override
			public void onDenied(String requestCode)
			{
				// On denial, the current page's progress dialog is closed before navigating, so no
				// spinner is left behind.
				PageController mPageController = SdkWebViewController.getInstance().getPageController();
				if (mPageController != null)
				{
					mPageController.getCurrentPage().dismissProgressDialogSafety();

					mPageController.goToPageMain();
				}
				Logs.event(Tag, "payDenySendSMS");
			}

			// forbidden permission
			@Override
			public void onForbidden(String requestCode)
			{
				// When the permission is blocked, the progress dialog is closed and a prompt with
				// the SMS permission text is shown, sized to the screen width.
				PageController mPageController = SdkWebViewController.getInstance().getPageController();
				if (mPageController != null)
				{
					mPageController.getCurrentPage().dismissProgressDialogSafety();
					mPageController.showPermissionPromptDialog(ResourceStrings.getString("permissionSMS"), SdkWebViewController.getInstance().getScreenWidth());
				}
				Logs.event(Tag, "payForbiddenSendSMS");
			}
		});
	}

	/**
	 * Runs the payment for selectedType. Its cases cover the same fourteen payment-wall types that
	 * createPaymentWallOrder accepts, plus SMS and GOOGLEWALLET; any other type does nothing.
	 */
	protected ABSCallBack mABSCallBack = new ABSCallBack()
	{
		@Override
		public void call(Object... data)
		{
			switch (selectedType)
			{
				case UNIPIN_EXPRESS:
				case MOL:
				case ATM:
				case CASH_U:
				case CARRIER_BILLING:
				case CODA_SEVEN:
				case CREDIT_CARD:
				case DEBIT_CARD:
				case NET_BANK:
				case NINEGAMETEST:
				case ONE_CARD:
				case PAYTM_WALLET:
				case TELKOMSEL_VOUCHER:
				case XL_VOUCHER:

					// Item products create a WAP order at once. Other products go to page 10006 to
					// pick an amount first.
					if (info.getType() == TYPE_ITEM)
					{
						// Check-and-set under the lock. A second tap while startPay is 1 breaks
						// out of the switch and creates no order.
						synchronized (_lock)
						{
							if (startPay == 1)
							{
								break;
							}
							else
							{
								startPay = 1;
							}
						}
						Logs.event(Tag, "Select Type", "pt=" + selectedType.getName());
						createPaymentWallOrder(selectedType);
					}
					else
					{
						startPaymentAmtListPage(selectedType, 10006);
					}
					break;

				// The SMS branch does not touch startPay. Ordering an item is left to the
				// subclass's SMSOrderCreate; other products go to page 10004.
				case SMS:
					Logs.event(Tag, "Select Type", "pt=" + selectedType.getName());
					if (info.getType() == TYPE_ITEM)
					{
						SMSOrderCreate(baseContext);
					}
					else
					{
						startPaymentAmtListPage(selectedType, 10004);
					}
					break;
				// startPay is set before the product type is checked. For a non-item product, or
				// when the billing API is null or busy, this branch only sets the flag, which
				// stays set until onStart, onStop or onDestroy clears it.
				case GOOGLEWALLET:
					synchronized (_lock)
					{
						if (startPay == 1)
						{
							break;
						}
						else
						{
							startPay = 1;
						}
					}
					Logs.event(Tag, "Select Type", "pt=" + selectedType.getName());
					if (info.getType() == TYPE_ITEM)
					{
						if (getGooglePlayAPI() != null && !getGooglePlayAPI().isAsyncInProgress())
						{
							createGoogleWalletOrder();
						}
						else
						{
							Logs.e(Tag, "GooglePlayAPI is null or billing service already started called duplicate");
						}
					}
					break;
			}
		}
	};

	/**
	 * Adds the payment type name under "pay_type" to this page's data and opens the given page,
	 * passing this page's id as the caller.
	 */
	protected void startPaymentAmtListPage(PaymentType paytype, int pageId)
	{
		Bundle bundle = getData();

		bundle.putString("pay_type", paytype.getName());

		startPage(pageId, bundle, this.pageId);
	}

	private static final String SMS_RESULT_TOKEN_EXTRA = "sms_result_token";
	/**
	 * 130 random bits written in base 32, giving at most 26 characters; it identifies this page
	 * instance's SMS send results.
	 */
	private final String smsResultToken = new BigInteger(130, new SecureRandom()).toString(32);
	/**
	 * Carries the token that SmsSendReceiver checks. onStart also limits the intent to this app's
	 * package before the PendingIntent is first built.
	 */
	Intent sentIntent = new Intent(SMSSendAction).putExtra(SMS_RESULT_TOKEN_EXTRA, smsResultToken);
	/**
	 * Built lazily with request code 0 and FLAG_UPDATE_CURRENT, either before the first send or
	 * before a resend.
	 */
	PendingIntent sentPI = null;
	Intent deliverIntent = new Intent(SMSDeliverAction);
	PendingIntent deliverPI = null;

	/**
	 * Created with no Looper argument, so it runs on the thread that built the page. Background
	 * order threads post here, so all UI work happens on that thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler orderCreateHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			final Bundle bundle;
			switch (msg.what)
			{

				// msg.obj is either the resource key "orderCreatintgFailTips" or a server error
				// code; showOrderCreateFailDialog turns either into a message.
				case ORDER_CREATE_FAIL:
					Logs.d(Tag, "create order fail");
					dismissProgressDialogSafety();
					showOrderCreateFailDialog(msg.obj.toString());
					break;

				// Sends the server-supplied command to the server-supplied port. If the send call
				// throws, the handler goes straight to SMS_DELIVER_FAIL without the delayed
				// resend.
				case SMS_ORDER_CREATE_SUCCESS:
					if (response != null)
					{
						final OperatorOrderResponse.ResponseBody body = response.getRsp_data();
						if (null != body)
						{
							try
							{
								SmsSender.send(body.getSms_port(), body.getSms_cmd(), sentPI, deliverPI);
							}
							catch (Exception e)
							{
								Logs.event(Tag, "Send SMS",
										"oid=" + body.getTrade_id() + "&desc=SMS Fail for API Crash:" + (e.getMessage() == null ? "" : e.getMessage()));
								orderCreateHandler.sendEmptyMessage(SMS_DELIVER_FAIL);
							}
						}
					}
					break;
				// Opens page 10003 with the order time, ext_info and trade id, when the order
				// response has a body.
				case SMS_DELIVER_SUCCESS:
					Logs.d(Tag, "send SMS successful");
					dismissProgressDialogSafety();
					bundle = getData();
					if (response != null)
					{
						final OperatorOrderResponse.ResponseBody body = response.getRsp_data();
						if (null != body)
						{
							bundle.putString("order_time", body.getOrder_time());
							bundle.putString("ext_info", info.getExtInfo() == null ? "" : info.getExtInfo());
							bundle.putString("trade_id", body.getTrade_id());
						}
					}
					startPage(10003, bundle, pageId);
					break;

				// Opens page 10005. Besides the order fields, the bundle carries SMS_PORT and
				// SMS_CMD, so that page has the port and command text.
				case SMS_DELIVER_FAIL:

					dismissProgressDialogSafety();
					bundle = getData();
					if (response != null)
					{
						final OperatorOrderResponse.ResponseBody body = response.getRsp_data();
						if (null != body)
						{
							Logs.event(Tag, "Send SMS", "oid=" + body.getTrade_id() + "&desc=SMS Fail for retry times over limited");
							bundle.putString("trade_id", body.getTrade_id());
							bundle.putString("order_time", body.getOrder_time());
							bundle.putString("ext_info", info.getExtInfo() == null ? "" : info.getExtInfo());
							bundle.putString("SMS_PORT", body.getSms_port());
							bundle.putString("SMS_CMD", body.getSms_cmd());
						}
					}
					startPage(10005, bundle, pageId);
					break;

				case PAYMENT_WALL_ORDER_CREATE_SUCCESS:
					Logs.d(Tag, "payment wall order create success");
					dismissProgressDialogSafety();
					startPaymentWall();
					break;

				// The Google order has been created, so the progress dialog closes before the
				// purchase flow starts.
				case APP_BILLING_ORDER_CREATE_SUCCESS:
					Logs.d(Tag, "Appbilling order create success");
					dismissProgressDialogSafety();
					startPayInAppBilling();

					break;

			}
		}

	};

	/**
	 * Called by mABSCallBack for SMS item purchases; the subclass decides how the SMS order
	 * begins.
	 */
	protected abstract void SMSOrderCreate(Context context);

	/**
	 * Written by the background thread in createSmsOrderAndSendSMSHavePermission, and read by
	 * orderCreateHandler and SmsSendReceiver.
	 */
	protected OperatorOrderResponse response;

	/**
	 * Shows progress, then creates the operator order on a background thread. A null response, a
	 * status other than "ok", and success each post a different handler message.
	 */
	protected void createSmsOrderAndSendSMSHavePermission()
	{
		showProgressDialog();

		AsyncExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The product type is passed as its int turned into a string; attach and callback
				// values come from the page data bundle.
				response = OperatorOrderApi.createOrder(info.getName(), info.getId(), ProductType.stringToValue(info.getType() + ""), info.getPrice(), info.getRate(), getData().getString("cp_order_id"), getData().getString("notify_url"), null, info.getCurrencyId(), getData().getString("attach_info"));

				if (response == null)
				{

					Message msg = new Message();
					msg.what = ORDER_CREATE_FAIL;
					msg.obj = "orderCreatintgFailTips";
					orderCreateHandler.sendMessage(msg);
					try
					{
						Logs.event(Tag, "Place Order", "pt=101&rs=Fail&desc=Network Error Or Other Unknow Reason");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (!response.getStatus().equalsIgnoreCase("ok"))
				{
					// A response with any status other than "ok" passes its error code to the
					// handler, which builds the dialog text; the log gets the same translated
					// text.
					Message msg = new Message();
					msg.what = ORDER_CREATE_FAIL;
					msg.obj = response.getErrorCode();
					orderCreateHandler.sendMessage(msg);
					try
					{
						String fail_desc = UIUtil.getMsgByErrorCode(response.getErrorCode(), selectedType, info);
						Logs.event(Tag, "Place Order", "pt=101&rs=Fail&desc=" + fail_desc);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// Records the order in the history before the SMS goes out, so the trade id is
					// stored even if sending later fails.
					HistoryOrderDao.insertOrder(baseContext, response.getRsp_data().getTrade_id(), response.getRsp_data().getOrder_time(), info.getExtInfo() == null ? "" : info.getExtInfo());
					try
					{
						Logs.event(Tag, "Place Order", "pt=101&rs=Succ&desc=" + response.getRsp_data().getTrade_id());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// send sms
					if (sentPI == null)
					{
						sentPI = PendingIntent.getBroadcast(baseContext, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					if (deliverPI == null)
					{
						deliverPI = PendingIntent.getBroadcast(baseContext, 0, deliverIntent, 0);
					}
					Message msg = new Message();
					msg.what = SMS_ORDER_CREATE_SUCCESS;
					orderCreateHandler.sendMessage(msg);

					PageUtil.writeSMSSendingLog(baseContext);
				}
			}
		});
	}

	/**
	 * Shows progress and creates a WAP order for paytype on a background thread; on success,
	 * startPaymentWall opens the web payment page.
	 */
	protected void createPaymentWallOrder(final PaymentType paytype)
	{
		showProgressDialog();
		AsyncExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Bundle bundle = getData();
				// Returns without posting any handler message when the page data or the product is
				// absent.
				if(bundle == null || info == null){
					return;
				}
				String notifyUrl = bundle.getString("notify_url");
				String backUrl = bundle.getString("back_url");
				String attach_info = bundle.getString("attach_info");
				// Unlike the Google path, absent bundle keys are passed on as whatever getString
				// returns rather than as empty strings.
				wapOrderResponse = WapOrderCreator.createOrder(paytype, info.getName(), info.getId(), ProductType.stringToValue(Integer.toString(info.getType())), info.getPrice(), info.getRate(),
						bundle.getString("cp_order_id"), notifyUrl, backUrl, info.getCurrencyId(), attach_info);
				if (wapOrderResponse == null)
				{
					Message msg = new Message();
					msg.what = ORDER_CREATE_FAIL;
					msg.obj = "orderCreatintgFailTips";
					orderCreateHandler.sendMessage(msg);
					try
					{
						Logs.event(Tag, "Place Order", "pt=" + paytype.getName() + "&rs=Fail&desc=Network Error Or Other Unknow Reason");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (!wapOrderResponse.getStatus().equalsIgnoreCase("ok"))
				{
					Message msg = new Message();
					msg.what = ORDER_CREATE_FAIL;
					msg.obj = wapOrderResponse.getErrorCode();
					orderCreateHandler.sendMessage(msg);
					try
					{
						String fail_desc = UIUtil.getMsgByErrorCode(wapOrderResponse.getErrorCode(), selectedType, info);
						Logs.event(Tag, "Place Order", "pt=" + paytype.getName() + "&rs=Fail&desc=" + fail_desc);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						Logs.event(Tag, "Place Order", "pt=" + paytype.getName() + "&rs=Succ&desc=" + wapOrderResponse.getRsp_data().getTrade_id());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// payment wall types continue on the payment web page
					if (paytype == PaymentType.CREDIT_CARD || paytype == PaymentType.NINEGAMETEST || paytype == PaymentType.PAYTM_WALLET || paytype == PaymentType.ONE_CARD || paytype == PaymentType.CASH_U
							|| paytype == PaymentType.DEBIT_CARD || paytype == PaymentType.NET_BANK || paytype == PaymentType.UNIPIN_EXPRESS || paytype == PaymentType.TELKOMSEL_VOUCHER
							|| paytype == PaymentType.XL_VOUCHER || paytype == PaymentType.ATM || paytype == PaymentType.CODA_SEVEN || paytype == PaymentType.MOL || paytype == PaymentType.CARRIER_BILLING)
					{
						// Only the fourteen listed types post success. An "ok" order for any other
						// type posts no message.
						orderCreateHandler.sendEmptyMessage(PAYMENT_WALL_ORDER_CREATE_SUCCESS);
					}
				}
			}
		});
	}

	/**
	 * Fills the bundle for web payment page 10009 with the order time, a localized title, the pay
	 * URL and the trade id, then stores the order in history.
	 */
	private void startPaymentWall()
	{
		Bundle bundle = getData();
		int nextPageId = 10009;

		bundle.putString("order_time", wapOrderResponse.getRsp_data().getOrder_time());
		String webTitle;
		// The title resource key follows the payment type. A type with no case here, ATM among
		// them, logs an error and gets an empty key.
		switch (selectedType)
		{
			case CREDIT_CARD:
				webTitle = "menuCreditCardPayTxt";
				break;
			case NINEGAMETEST:
				webTitle = "menuBrivoViaTestPayTxt";
				break;
			case PAYTM_WALLET:
				webTitle = "menuPayTMTxt";
				break;
			case ONE_CARD:
				webTitle = "menuOneCardTxt";
				break;
			case CASH_U:
				webTitle = "menuCashUTxt";
				break;
			case DEBIT_CARD:
				webTitle = "menuDebitCardTxt";
				break;
			case NET_BANK:
				webTitle = "menuNetBankTxt";
				break;
			case UNIPIN_EXPRESS:
				webTitle = "menuUnipinExpress";
				break;
			case CARRIER_BILLING:
				webTitle = "menuCarrierBilling";
				break;
			case TELKOMSEL_VOUCHER:
				webTitle = "menuTelkomselVoucher";
				break;
			case XL_VOUCHER:
				webTitle = "menuXLVoucher";
				break;
			case MOL:
				webTitle = "menuMOL";
				break;
			case CODA_SEVEN:
				webTitle = "menuCodaSeven";
				break;
			default:
				Logs.e(Tag, "Invalid payment type : " + selectedType.toString());
				webTitle = "";
		}
		bundle.putString("ext_info", info.getExtInfo() == null ? "" : info.getExtInfo());
		bundle.putString("pay_title", ResourceStrings.getString(webTitle));
		bundle.putString("pay_url", wapOrderResponse.getRsp_data().getPay_url());
		bundle.putString("trade_id", wapOrderResponse.getRsp_data().getTrade_id());
		// Reads the values back from the bundle just filled, so history stores exactly what the
		// next page receives.
		HistoryOrderDao.insertOrder(baseContext, bundle.getString("trade_id"), bundle.getString("order_time"), bundle.getString("ext_info"));
		startPage(nextPageId, bundle, pageId);
	}

	/**
	 * Hook for subclasses, run just before exitSDK(false) when the user chooses to quit from the
	 * retry dialog.
	 */
	protected void onRetryDialogCancelled()
	{
	}

	/**
	 * Launches Google Play billing for the product, with the order's trade id and request code
	 * 1001. The callback gets results[0] as the result, results[1] as the purchase and results[2]
	 * as an Integer.
	 */
	protected void startPayInAppBilling()
	{
		if (getGooglePlayAPI() != null && getGooglePlayAPI().isBillingAvailable())
		{
			getGooglePlayAPI().launchPurchaseFlow(info.getId(), googleOrderResp.getRsp_data().getTrade_id(), 1001, new ABSCallBack()
			{

				@Override
				public void call(Object... results)
				{
					GoogleBillingResult result = (GoogleBillingResult) results[0];
					GooglePurchase purchase = null;
					try
					{
						// The purchase is read only when at least three results arrived; a failed
						// cast leaves it null.
						if (results.length > 2 && results[1] != null)
						{
							purchase = (GooglePurchase) results[1];
						}
					}
					catch (Exception e)
					{
						Logs.e(BASE_TAG, "Cast Google Purchase Data Fail:" + e.getMessage());
						purchase = null;
					}
					// Success requires response 0, a purchase and purchase state 0. The order is
					// recorded and page 10007 opens with fromGP set to "GP".
					if (result.getResponse() == 0 && purchase != null && purchase.getPurchaseState() == 0)
					{
						try
						{
							Logs.event(Tag, "GW Pay", "oid=" + googleOrderResp.getRsp_data().getTrade_id() + "&rs=Succ&desc=" + ((GooglePurchase) results[1]).getOrderId());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						GoogleSyncOrderOperator.recordGoogleOrder(baseContext, info, googleOrderResp.getRsp_data().getTrade_id(), (GoogleBillingResult) results[0], (GooglePurchase) results[1], (Integer) results[2],
								getData());
						Bundle extras = getData();
						extras.putString("fromGP", "GP");
						startPage(10007, extras, pageId);
					}
					else if (result.getResponse() == 1 || result.getResponse() == -1005)
					{
						// The code logs responses 1 and -1005 as a user cancel and offers the
						// retry dialog instead of the error page.
						try
						{
							Logs.event(Tag, "GW Pay", "oid=" + googleOrderResp.getRsp_data().getTrade_id() + "&rs=Fail&desc=User Cancel[code:" + result.getResponse() + ",msg:" + result.getMessage() + "]");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						showRetryDialog();
					}
					else
					{
						try
						{
							Logs.event(Tag, "GW Pay", "oid=" + googleOrderResp.getRsp_data().getTrade_id() + "&rs=Fail&desc=Pay Fail[code:" + result.getResponse() + ",msg:" + result.getMessage() + "]");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						// Any other response is still recorded, with 0 standing in when no third
						// result exists, and page 10008 opens with ErrFrom set to "Google".
						GoogleSyncOrderOperator.recordGoogleOrder(baseContext, info, googleOrderResp.getRsp_data().getTrade_id(), result, purchase, results.length > 2 ? (Integer) results[2] : 0,
								getData());
						Bundle extras = getData();
						extras.putString("ErrFrom", "Google");
						startPage(10008, extras, pageId);
					}
				}
			});
		}
		else
		{
			// When billing is unavailable, the unavailable dialog is shown, which requires
			// baseContext to be an Activity.
			Logs.event(Tag, "GW Pay", "oid=" + googleOrderResp.getRsp_data().getTrade_id() + "&rs=Fail&desc=AppBilling Is Unavailable");
			PaymentFailDialog.getInstance().showGoogleUnavailableDialog((Activity) baseContext, BASE_TAG, screenWidth);
		}
	}

	/**
	 * Builds the confirm dialog once and reuses it. The first callback dismisses it, runs
	 * onRetryDialogCancelled and exits the SDK; the second dismisses it and starts the purchase
	 * flow again.
	 */
	protected void showRetryDialog()
	{
		if (retryDialog == null)
		{
			retryDialog = DialogFactory.createConfirmDialog(baseContext, screenWidth, getStringResource("Tips"), getStringResource("cancelPaymentTxt"), getStringResource("txtYes"), getStringResource("txtNo"), new ABSCallBack()
			{

				@Override
				public void call(Object... params)
				{
					if (retryDialog != null && retryDialog.isShowing())
					{
						retryDialog.dismiss();
					}
					onRetryDialogCancelled();
					exitSDK(false);
					Logs.w(Tag, "User Quit GoogleWallet");
				}
			}, new ABSCallBack()
			{

				@Override
				public void call(Object... params)
				{
					if (retryDialog != null && retryDialog.isShowing())
					{
						retryDialog.dismiss();
					}
					Logs.w(Tag, "User Retry On GoogleWallet");
					startPayInAppBilling();
				}
			});
		}
		// Shows the dialog only if it is not already up. Making it non-cancelable forces the user
		// to pick one of its two buttons.
		if (!retryDialog.isShowing())
		{
			retryDialog.setCancelable(false);
			retryDialog.show();
		}
	}

	/**
	 * Shows progress and creates the Google order on a background thread. On success it saves the
	 * order and posts APP_BILLING_ORDER_CREATE_SUCCESS, which starts billing.
	 */
	protected void createGoogleWalletOrder()
	{
		showProgressDialog();

		AsyncExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Bundle bundle = getData();
				if(bundle == null || info == null){
					return;
				}
				// Missing keys become empty strings rather than null before they reach the order
				// request.
				String notify_url = bundle.containsKey("notify_url") ? bundle.getString("notify_url") : "";
				String cp_order_id = bundle.containsKey("cp_order_id") ? bundle.getString("cp_order_id") : "";
				String attach_info = bundle.containsKey("attach_info") ? bundle.getString("attach_info") : "";
				// An exception from order creation clears googleOrderResp, so the generic failure
				// branch below handles it and no earlier order is reused.
				try
				{
					googleOrderResp = GoogleOrderCreator.createOrder(info.getName(), info.getId(), ProductType.stringToValue(info.getType() + ""), info.getPrice(), info.getRate(), cp_order_id, notify_url, null,
							info.getCurrencyId(), attach_info);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					googleOrderResp = null;
					Logs.event(Tag, "Place Order", "pt=201&rs=Fail&desc=Order occur exception.");
				}
				if (googleOrderResp == null)
				{
					Message msg = new Message();
					msg.what = ORDER_CREATE_FAIL;
					msg.obj = "orderCreatintgFailTips";
					orderCreateHandler.sendMessage(msg);
					try
					{
						Logs.event(Tag, "Place Order", "pt=201&rs=Fail&desc=Network Error Or Other Unknow Reason");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (!googleOrderResp.getStatus().equalsIgnoreCase("ok"))
				{
					Message msg = new Message();
					msg.what = ORDER_CREATE_FAIL;
					msg.obj = googleOrderResp.getErrorCode();
					orderCreateHandler.sendMessage(msg);
					try
					{
						String fail_desc = UIUtil.getMsgByErrorCode(googleOrderResp.getErrorCode(), selectedType, info);
						Logs.event(Tag, "Place Order", "pt=201&rs=Fail&desc=" + fail_desc);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// The database save runs as a separate background task. The success message is
					// posted before the log line, so billing can start while the save is still
					// running.
					addGoogleOrderToDB(googleOrderResp.getRsp_data().getTrade_id(), info.getExtInfo() == null ? "" : info.getExtInfo());
					orderCreateHandler.sendEmptyMessage(APP_BILLING_ORDER_CREATE_SUCCESS);
					try
					{
						Logs.event(Tag, "Place Order", "pt=201&rs=Succ&desc=" + googleOrderResp.getRsp_data().getTrade_id());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Saves the Google trade id and ext_info off the calling thread, and skips the save when there
	 * is no context or the trade id is empty.
	 */
	private void addGoogleOrderToDB(final String tradeId, final String extInfo)
	{
		AsyncExecutor.execute(new Runnable()
		{

			@Override
			public void run()
			{
				if (baseContext != null && !TextUtils.isEmpty(tradeId))
					GoogleOrderDao.saveOrder(baseContext, tradeId, extInfo);
			}
		});
	}

	/**
	 * Creates fresh receivers on every start and registers both, then clears the retry count and
	 * the in-progress flag.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		send = new SmsSendReceiver();
		deliver = new SmsDeliverReceiver();
		// The package is set only while sentPI is null, because an existing PendingIntent already
		// holds its own copy of the intent.
		if (sentPI == null)
		{
			sentIntent.setPackage(baseContext.getPackageName());
		}
		baseContext.registerReceiver(send, new IntentFilter(SMSSendAction));
		baseContext.registerReceiver(deliver, new IntentFilter(SMSDeliverAction));
		registReceiver = true;
		SMSRetryTime = 0;
		startPay = 0;
	}

	/**
	 * Unregisters both receivers only when registReceiver is set; a failure is logged and the flag
	 * is cleared anyway. onStop and onDestroy both call this, and the later call does nothing.
	 */
	private void unRegistReceiver()
	{
		if (registReceiver)
		{
			try
			{
				if (send != null && deliver != null)
				{
					baseContext.unregisterReceiver(send);
					baseContext.unregisterReceiver(deliver);
					send = null;
					deliver = null;
				}
			}
			catch (Exception e)
			{
				Logs.d(Tag, "cant no unregister boardcast");
				e.printStackTrace();
			}
			registReceiver = false;
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Clears the in-progress flag whenever the page stops, so a page left during order
		// creation does not block later orders.
		startPay = 0;

		unRegistReceiver();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		startPay = 0;
		unRegistReceiver();

	}

	/**
	 * Turns the error code into a message for the current payment type and product, and posts it
	 * to mHandler as what 1001 with arg1 1000.
	 */
	protected void showOrderCreateFailDialog(String errorCode)
	{

		String msg = UIUtil.getMsgByErrorCode(errorCode, selectedType, info);
		Message errorMsg = new Message();
		errorMsg.what = 1001;
		errorMsg.obj = msg;
		errorMsg.arg1 = 1000;
		mHandler.sendMessage(errorMsg);
	}
}
