/*
 * Lets the user pay a chosen amount by SMS. The buy button checks the price against the payment
 * type's min/max rule, shows a confirm dialog and asks for SEND_SMS permission. After that it
 * creates an operator order on a background thread. On success the order is stored, PendingIntents
 * are built, and the handler sends the order's SMS command to its port. SendReceiver gets the send
 * result, matched by a per-page token, and then opens the success page, schedules one delayed
 * retry, or opens the failure page. The response field carries the order between the worker
 * thread, the handler and the receiver.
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
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.payment.core.webview.SdkWebViewController;
import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.dialog.DialogFactory;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.permission.PermissionCallback;
import com.brivovia.payment.lib.permission.PermissionManager;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.lib.util.SmsSender;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.entity.OperatorOrderResponse;
import com.brivovia.payment.sdk.entity.ProductType;
import com.brivovia.payment.sdk.order.OperatorOrderApi;
import com.brivovia.payment.ui.PageController;
import com.brivovia.payment.ui.config.BaseWidgetCtrl;
import com.brivovia.payment.ui.config.PaymentAmtListPageConfig;

import java.security.SecureRandom;
import java.util.Random;

public class SMSPayMobileInputPage extends PaymentAmtListPage
{
	private static String Tag = "SMSPayMobileInputPage";
	/**
	 * Counts resends for the current order. It is reset to 0 in onStart, and only one retry is
	 * allowed before the failure page opens.
	 */
	private int SMSRetryTime = 0;
	/**
	 * Set after both receivers are registered, so unRegistReceiver skips pages whose receivers
	 * were never registered.
	 */
	private boolean registReceiver = false;

	SendReceiver send;
	DeliverReceiver deliver;
	/**
	 * Message codes for the handler. ORDER_CREATE_FAIL carries a text in msg.obj; the others carry
	 * no payload.
	 */
	private final int ORDER_CREATE_FAIL = 5;
	private final int SMS_DELIVER_SUCCESS = 10;
	private final int SMS_DELIVER_FAIL = 11;
	private final int SMS_ORDER_CREATE_SUCCESS = 14;
	
	private String config_file = "SMSPayMobileInputPage.json";
	
	/**
	 * Written by the background order thread and read later by the handler and SendReceiver for
	 * the trade id, order time, port and command.
	 */
	private OperatorOrderResponse response;
	public static String MobileInputPageSMSSendAction = "MobileInputPageSMSSendAction";
	public static String MobileInputPageSMSDeliverAction = "MobileInputPageSMSDeliverAction";
	private static final String SEND_TOKEN_EXTRA = "sendToken";
	/**
	 * Random per-instance value placed in sentIntent, so SendReceiver can ignore send broadcasts
	 * that carry another token or none.
	 */
	private final String sendToken = Long.toHexString(new SecureRandom().nextLong());
	Intent sentIntent = new Intent(MobileInputPageSMSSendAction);
	/**
	 * Created on the first successful order and reused by every later send and retry of this page.
	 */
	PendingIntent sentPI = null;
	Intent deliverIntent = new Intent(MobileInputPageSMSDeliverAction);
	PendingIntent deliverPI = null;
	private Dialog SMSOrderCreateDialog;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the page, so page
	 * switches and the SMS send run there, not on the AsyncExecutor thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case ORDER_CREATE_FAIL:
				dismissProgressDialogSafety();
				// msg.obj is either the fixed key set when no response came back or the server's
				// error code.
				showOrderCreateFailDialog(msg.obj.toString());
				break;
			case SMS_DELIVER_SUCCESS:
				dismissProgressDialogSafety();
				Bundle data = getData();
				// Passes the order identifiers on to page 10003. An unset ext_info becomes an
				// empty string.
				data.putString("trade_id", response.getRsp_data().getTrade_id());
				data.putString("order_time", response.getRsp_data().getOrder_time());
				data.putString("ext_info", info.getExtInfo() == null ? "" : info.getExtInfo());
				startPage(10003, data, pageId);
				break;
			case SMS_DELIVER_FAIL:
				dismissProgressDialogSafety();
				Bundle failData = getData();
				try
				{
					Logs.event(Tag, "Send SMS", "oid=" + response.getRsp_data().getTrade_id() + "&desc=SMS Fail for retry times over limited");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				failData.putString("trade_id", response.getRsp_data().getTrade_id());
				failData.putString("order_time", response.getRsp_data().getOrder_time());
				failData.putString("ext_info", info.getExtInfo() == null ? "" : info.getExtInfo());
				// Unlike the success case, the port and command are forwarded to page 10005 as
				// well.
				failData.putString("SMS_PORT", response.getRsp_data().getSms_port());
				failData.putString("SMS_CMD", response.getRsp_data().getSms_cmd());
				startPage(10005, failData, pageId);
				break;
			case SMS_ORDER_CREATE_SUCCESS:
				try
				{
					// Also the target of the delayed retry from SendReceiver. If the send call
					// itself throws, the flow goes straight to the failure page without a retry.
					SmsSender.send(response.getRsp_data().getSms_port(), response.getRsp_data().getSms_cmd(), sentPI, deliverPI);					
				}
				catch (Exception e)
				{
					Logs.event(Tag, "Send SMS", "oid=" + response.getRsp_data().getTrade_id() + "&desc=SMS Fail for API Crash:" + (e.getMessage() == null ? "" : e.getMessage()));
					sendEmptyMessage(SMS_DELIVER_FAIL);
				}
				break;

			default:
				break;
			}
		}
	};
	public SMSPayMobileInputPage()
	{
		super();
		BASE_TAG = Tag;
		pageId = 10004;
		// Only the sent intent carries the token; deliverIntent has no extras.
		sentIntent.putExtra(SEND_TOKEN_EXTRA, sendToken);
	}
	@Override
	protected View initLayout(Context context)
	{
		// The layout config is read from the JSON asset only when none is set yet, so an existing
		// _config is kept.
		if (_config == null)
		{
			_config = PaymentAmtListPageConfig.parse(BaseWidgetCtrl.readConfigJson(config_file));
		}
		return super.initLayout(context);
	}
	@Override
	public void onDestroy()
	{
		unRegistReceiver();
		super.onDestroy();
	}
	@Override
	public void onStart()
	{
		super.onStart();
		send = new SendReceiver();
		deliver = new DeliverReceiver();
		
		// Each action gets its own receiver. They are registered on every start and unregistered
		// in onStop and onDestroy.
		baseContext.registerReceiver(send, new IntentFilter(MobileInputPageSMSSendAction));
		baseContext.registerReceiver(deliver, new IntentFilter(MobileInputPageSMSDeliverAction));
		
		registReceiver = true;
		// Each start gives a fresh retry budget.
		SMSRetryTime = 0;
	}
	@Override
	public void onStop()
	{
		super.onStop();
		unRegistReceiver();
	}


	/**
	 * 创建订单 短信代付
	 */
	private void createSmsOrderAndSendSMSHavePermission()
	{
		// The handler dismisses this dialog on order failure and on either result page.
		showProgressDialog();
		AsyncExecutor.execute(new Runnable()
		{

			@Override
			public void run()
			{
				// Blocking call made off the handler thread. Product fields come from info, whose
				// price the buy button set. cp_order_id, notify_url and attach_info come from the
				// page's data bundle.
				response = OperatorOrderApi.createOrder(
						info.getName(), info.getId(), ProductType.stringToValue(""
								+ info.getType()), info.getPrice(),
						info.getRate(), getData().getString("cp_order_id"), getData()
								.getString("notify_url"), null, info.getCurrencyId(), getData().getString("attach_info"));
				if (response == null)
				{
					Message message = new Message();
					message.what = ORDER_CREATE_FAIL;
					message.obj = "orderCreatintgFailTips";
					handler.sendMessage(message);
					try
					{
						Logs.event(Tag, "Place Order", "pt=101"+"&rs=Fail&desc=Network Error Or Other Unknow Reason");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else if (!response.getStatus().equalsIgnoreCase("ok"))
				{
					Message message = new Message();
					message.what = ORDER_CREATE_FAIL;
					message.obj = response.getErrorCode();
					handler.sendMessage(message);
					try
					{
						String msg_error = UIUtil.getMsgByErrorCode(response.getErrorCode(), mPaymentType, info);
						Logs.event(Tag, "Place Order", "pt=101&rs=Fail&desc=" + msg_error);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// The order is saved to history before any SMS goes out, so it is recorded
					// even if sending later fails.
					HistoryOrderDao.insertOrder(baseContext,
							response.getRsp_data().getTrade_id(), response.getRsp_data()
									.getOrder_time(), info.getExtInfo() == null ? "" : info.getExtInfo());
					
					try
					{
						Logs.event(Tag, "Place Order", "pt=101"+"&rs=Succ&desc=" + response.getRsp_data().getTrade_id());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// With request code 0 and the same action, pages share one PendingIntent.
					// FLAG_UPDATE_CURRENT writes this page's token extra into it.
					if (sentPI == null)
					{
						sentPI = PendingIntent.getBroadcast(baseContext, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					if (deliverPI == null)
					{
						deliverPI = PendingIntent.getBroadcast(baseContext, 0, deliverIntent, 0);
					}
					Message message = new Message();
					message.what = SMS_ORDER_CREATE_SUCCESS;
					// Hands the actual send over to the handler thread.
					handler.sendMessage(message);				
					PageUtil.writeSMSSendingLog(baseContext);
				}
			}
		});
	}
	@Override
	protected void setTitleText(TextView TvTitle)
	{
		TvTitle.setText(ResourceStrings.getString("mobilePaymentPageTitleTxt"));
	}
	@SuppressLint("HandlerLeak")
	private void showSMSOrderCreateDialog(Context context)
	{
		// Built once and reused. Pressing continue dismisses it and moves on to the permission
		// request.
		if (SMSOrderCreateDialog == null)
		{
			SMSOrderCreateDialog = DialogFactory.createDialog(context, screenWidth
					, ResourceStrings.getString("smsOrderCreateDialogTitle")
					, ResourceStrings.getString("smsOrderCreateDialogTips")
					, ResourceStrings.getString("dialogContinuePayBtnTxt"), false, new ABSCallBack()
					{
						public void call(Object... objects)
						{
							Logs.event(Tag, "Confirm", "pt=101");
							if(SMSOrderCreateDialog != null && SMSOrderCreateDialog.isShowing())
							{
								SMSOrderCreateDialog.dismiss();
							}
							requestSendSMSPermission();
						}
					});
			SMSOrderCreateDialog.setCancelable(true);
		}
		if (!SMSOrderCreateDialog.isShowing())
		{
			SMSOrderCreateDialog.show();

		}
	}
	@Override
	public LinearLayout getBottomPart(Context context)
	{
		LinearLayout bottom = super.getBottomPart(context);
		mBuyBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// No amount selected yet, so the user is prompted for one instead of an order
				// being created.
				if(TextUtils.isEmpty(mPrice))
				{
					showSelectPriceDialog();
				}else 
				{
					try
					{
						// Bounds come from the payment type's rule keyed by its name and are
						// compared as doubles. For example, price 30 with max 20 shows the
						// invalid-amount dialog and stops. If reading or parsing the rule throws,
						// the check is skipped and the price goes through.
						String tempMin = mPaymentType.getType().getType_rule().get(mPaymentType.getName()).getMin_value();
						String tempMax = mPaymentType.getType().getType_rule().get(mPaymentType.getName()).getMax_value();
						if(Double.valueOf(mPrice).compareTo(Double.valueOf(tempMax)) > 0 || Double.valueOf(mPrice).compareTo(Double.valueOf(tempMin)) <0)
						{
							showMoneyInvalidDialog();
							return;
						}
					}
					catch (Exception e)
					{
					}
					info.setPrice(mPrice);
					showSMSOrderCreateDialog(baseContext);
				}
			}
		});
		return bottom;
	}
		
	protected void requestSendSMSPermission()
	{	
		// Requests SEND_SMS through the SDK's activity. Only onGranted continues the payment.
		PermissionManager.getInstance().requestPermissions(SdkWebViewController.getInstance().getActivity(), new String[]{Manifest.permission.SEND_SMS}, new PermissionCallback()
		{
			
			@Override
			public void onSuccess(Bundle results)
			{
				
			}
			
			@Override
			public void onGranted(String permission)
			{
				// Checks the permission again against the app context before creating the order.
				if (ActivityCompat.checkSelfPermission(GlobalConfig.appContext,
						Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED)
				{
					Logs.event(Tag, "payAllowSendSMS");
					createSmsOrderAndSendSMSHavePermission();
				}
			}
			
			@Override
			public void onForbidden(String permission)
			{
				// Forbidden shows a permission prompt, while denied returns to the main page. Both
				// first clear the current page's progress dialog.
				final PageController mPageController = SdkWebViewController.getInstance().getPageController();
				if (mPageController != null)
				{
					mPageController.getCurrentPage().dismissProgressDialogSafety();
					mPageController.showPermissionPromptDialog(ResourceStrings.getString("permissionSMS"), SdkWebViewController.getInstance().getScreenWidth());
				}
				Logs.event(Tag, "payForbiddenSendSMS");
			}
			
			@Override
			public void onDenied(String permission)
			{
				final PageController mPageController = SdkWebViewController.getInstance().getPageController();
				if (mPageController != null)
				{
					mPageController.getCurrentPage().dismissProgressDialogSafety();
					mPageController.goToPageMain();
				}
				Logs.event(Tag, "payDenySendSMS");
			}
		});
	}
	
	class SendReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Drops broadcasts without this page's token, since other instances register for the
			// same action.
			if (intent == null || !sendToken.equals(intent.getStringExtra(SEND_TOKEN_EXTRA)))
			{
				return;
			}
			int resultCode = getResultCode();
			boolean successOrder = true;
			switch (resultCode)
			{
			case Activity.RESULT_OK:
				try
				{
					Logs.event(Tag, "Send SMS", "oid="+response.getRsp_data().getTrade_id()+"&retries="+SMSRetryTime+"" + "&rs=Succ&desc=start to processPage");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				handler.sendEmptyMessage(SMS_DELIVER_SUCCESS);
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				String errorCode = "Unknown error. No 'errorCode' field.";
				try
				{
					// -10 is the fallback when reading the extra, so a real errorCode of -10 is
					// treated as absent and the placeholder text stays.
					if(intent.hasExtra("errorCode") && -10 != intent.getIntExtra("errorCode", -10))
					{
						errorCode = intent.getIntExtra("errorCode", -10)+"";
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					Logs.event(Tag, "Send SMS", "oid="+response.getRsp_data().getTrade_id()+"&retries="+SMSRetryTime+"&rs=Fail&desc=can not send SMS[Generic failure actions("+errorCode+")]");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				successOrder = false;
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				try
				{
					Logs.event(Tag, "Send SMS", "oid="+response.getRsp_data().getTrade_id()+"&retries="+SMSRetryTime+"&rs=Fail&desc=can not send SMS[Radio off failure actions]");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				successOrder = false;
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				try
				{
					Logs.event(Tag, "Send SMS", "oid="+response.getRsp_data().getTrade_id()+"&retries="+SMSRetryTime+"&rs=Fail&desc=can not send SMS[Null PDU failure actions]");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				successOrder = false;
				break;
			default:
				try
				{
					Logs.event(Tag, "Send SMS", "oid="+response.getRsp_data().getTrade_id()+"&retries="+SMSRetryTime+"&rs=Fail&desc=can not send SMS[Unknow]");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				successOrder = false;
				break;
			}
			
			if (!successOrder)
			{
				// The first failure schedules a resend and bumps the counter to 1. A second
				// failure opens the failure page.
				if (SMSRetryTime < 1)
				{
					SMSRetryTime ++;
					if (sentPI == null)
					{
						sentPI = PendingIntent.getBroadcast(baseContext, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					if (deliverPI == null)
					{
						deliverPI = PendingIntent.getBroadcast(baseContext, 0, deliverIntent, 0);
					}
					// retry after a random delay of 5 to 9 seconds
					int delay_second = new Random().nextInt(5) + 5;
					Message msg = new Message();
					msg.what = SMS_ORDER_CREATE_SUCCESS;
					// The delay is in milliseconds: nextInt(5) yields 0 to 4, so a draw of 3 gives
					// 8 seconds, or 8000 ms.
					handler.sendMessageDelayed(msg, delay_second * 1000);
				}
				else
				{
					handler.sendEmptyMessage(SMS_DELIVER_FAIL);
				}
			}
		}
	}
	
	/**
	 * Registered for delivery reports, but its onReceive does nothing, so only the sent result
	 * drives the flow.
	 */
	class DeliverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
		}
	}
	
	private void unRegistReceiver()
	{
		if (registReceiver)
		{
			try
			{
				// Both receivers are unregistered together. An exception, such as from a second
				// unregister when onDestroy follows onStop, is logged and swallowed.
				if(send != null && deliver != null)
				{
					baseContext.unregisterReceiver(send);
					baseContext.unregisterReceiver(deliver);
				}
			}
			catch(Exception e)
			{
				Logs.d(Tag, "cant no unregister boardcast");
				e.printStackTrace();
			}
		}
	}
}
