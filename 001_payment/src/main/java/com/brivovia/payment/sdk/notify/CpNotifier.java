/*
 * Delivers a finished payment order's result to the app listener and records what happened. There
 * are two entry points that follow the same steps on different input. notifyCpFromQuery flattens a
 * QueryResponse with buildBodyJson, and notifyCpFromOrder reuses the respData object of an order
 * JSON through extractRespData. Each entry point passes a paid order ("00") to the listener and
 * then reads the answer the listener wrote back into the Response message. Failed or errored
 * orders ("01"/"99") are closed without asking for an answer. The query path stores results in
 * HistoryOrderDao and syncs CP answers to the server, while the order path only marks
 * GoogleOrderDao; both paths post a notification.
 */
package com.brivovia.payment.sdk.notify;

import android.content.Context;

import com.brivovia.payment.commons.UCCallbackListenersSets;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.util.NetworkUtil;
import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.data.dao.GoogleOrderDao;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.order.OrderSyncApi;
import com.brivovia.payment.sdk.entity.NotifyStatus;
import com.brivovia.payment.sdk.entity.QueryResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CpNotifier
{
	/**
	 * These are the order status values. The listener also writes "00" (accept) or "01" (reject)
	 * into the Response message; ERROR_CODE is only compared against the order status.
	 */
	private static final String SUCCESS_CODE = "00";
	private static final String FAILURE_CODE = "01";
	private static final String ERROR_CODE = "99";
	private static String LOG_TAG;
	static
	{
		LOG_TAG = "CPNotifyUtil";
	}

	/**
	 * Copies the query body, the global app id and the IMEI into the flat key set the listener
	 * receives. EXT_INFO and ATTACH_INFO fall back to "" so those keys are always present. For the
	 * other fields, a null value makes org.json drop the key instead of storing it.
	 */
	private static JSONObject buildBodyJson(QueryResponse.ResponseBody body) throws JSONException
	{
		JSONObject bodyJson = new JSONObject();
		bodyJson.put("APP_ID", GlobalConfig.appId);
		bodyJson.put("PRO_ID", body.getPrd_id());
		bodyJson.put("IMEI", GlobalConfig.imei);
		bodyJson.put("CP_ORDER_ID", body.getOrder_id());
		bodyJson.put("TRADE_ID", body.getTrade_id());
		bodyJson.put("CURRENCY_ID", body.getCurrency_id());
		bodyJson.put("PAY_TYPE", body.getPay_type());
		bodyJson.put("PAY_MONEY", body.getOrder_amt());
		bodyJson.put("COIN_RATE", body.getRate());
		bodyJson.put("ORDER_STATUS", body.getOrder_status());
		bodyJson.put("ORDER_FINISH_TIME", body.getFinish_time());
		bodyJson.put("PRO_NAME", body.getPrd_name());
		bodyJson.put("PRO_TYPE", body.getPrd_type());
		if (body.getExt_info() != null)
		{
			bodyJson.put("EXT_INFO", body.getExt_info());
		} else
		{
			bodyJson.put("EXT_INFO", "");
		}
		if (body.getAttach_info() != null)
		{
			bodyJson.put("ATTACH_INFO", body.getAttach_info());
		} else
		{
			bodyJson.put("ATTACH_INFO", "");
		}
		return bodyJson;
	}

	/**
	 * Returns the nested respData object itself, not a copy, so the APP_ID and IMEI added here
	 * also appear inside the caller's order JSON. If respData is missing or is not an object, this
	 * throws JSONException, and notifyCpFromOrder turns that into a false result.
	 */
	private static JSONObject extractRespData(JSONObject queryResp) throws JSONException
	{
		JSONObject orderInfo = queryResp.getJSONObject("respData");
		orderInfo.put("APP_ID", GlobalConfig.appId);
		orderInfo.put("IMEI", GlobalConfig.imei);
		return orderInfo;
	}

	/**
	 * The history row is marked server-synced only when the status upload reports success; on a
	 * false return the row keeps its unsynced state.
	 */
	private static void syncNotifyStatus(Context c, String tradeId, NotifyStatus status)
	{
		if (OrderSyncApi.syncOrderStatus(tradeId, status))
			HistoryOrderDao.markServerSynced(c, tradeId);
	}

	/**
	 * Returns true once the order reaches a final local state: the listener answered "00" or "01",
	 * or the order status was "01" or "99". Returns false for a null or non-"ok" response, no
	 * listener, a missing or unknown answer, any other order status, or an exception, including a
	 * null body failing inside buildBodyJson.
	 */
	public static boolean notifyCpFromQuery(Context c, QueryResponse resp)
	{
		if (resp != null)
		{
			Logs.d(LOG_TAG, "order query success , begin notify CP");
			if ("ok".equalsIgnoreCase(resp.getStatus()))
			{
				QueryResponse.ResponseBody body = resp.getRsp_data();
				try
				{
					JSONObject bodyJson = buildBodyJson(body);
					// The pay listener takes precedence over the init listener. For example, with
					// both registered, only the pay listener is called.
					SDKCallbackListener callbackListener = null;
					if (UCCallbackListenersSets.getPayListener() != null)
					{
						callbackListener = UCCallbackListenersSets.getPayListener();
					} else if (UCCallbackListenersSets.getInitListener() != null)
					{
						callbackListener = UCCallbackListenersSets.getInitListener();
					}
					if (callbackListener == null)
					{
						Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("oid=")).append(body.getTrade_id()).append("&rs=Fail&desc=Notify Fail For No Available Listeners").toString());
						return false;
					}
					if (SUCCESS_CODE.equalsIgnoreCase(body.getOrder_status()))
					{
						if (UCCallbackListenersSets.getPayListener() != null || UCCallbackListenersSets.getInitListener() != null)
						{
							// The listener receives this same object and answers by setting its
							// message, which is read back after onSuccessful returns.
							Response cpResp = new Response();
							cpResp.setStatus(1);
							cpResp.setType(101);
							cpResp.setData(bodyJson.toString());
							cpResp.setTradeId(body.getTrade_id());
							Logs.w(LOG_TAG, (new StringBuilder("Notify CP,oid=")).append(body.getTrade_id()).append("&rs=Start&msg=Notify Start").toString());
							try
							{
								// An exception from the listener is only logged and the message
								// check still runs. So a listener that throws before answering
								// ends in the no-response branch.
								callbackListener.onSuccessful(1, cpResp);
							}
							catch (Exception e)
							{
								Logs.w(LOG_TAG, (new StringBuilder("CP APP Cause An Err:")).append(e.getMessage()).append(" ,On Order:").append(body.getTrade_id()).toString());
							}
							try
							{
								// the CP answers through the response message: "00" success, "01" failure
								if (cpResp.getMessage() != null && cpResp.getMessage().equalsIgnoreCase(SUCCESS_CODE))
								{
									Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("oid=")).append(body.getTrade_id()).append("&rs=Succ&desc=CP Resp 'Success',Start Sync To Server").toString());
									HistoryOrderDao.updateCpResp(c, body.getTrade_id(), NotifyStatus.SUCCESSFUL.getName());
									NotificationHelper.showNotification(c, 10007, body.getPrd_name(), body.getTrade_id());
									syncNotifyStatus(c, body.getTrade_id(), NotifyStatus.SUCCESSFUL);
									return true;
								}
								if (cpResp.getMessage() != null && cpResp.getMessage().equalsIgnoreCase(FAILURE_CODE))
								{
									Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("oid=")).append(body.getTrade_id()).append("&rs=Succ&desc=CP Resp 'UnSuccess',Start Sync To Server").toString());
									// A reject answer is handled like an accept answer except for
									// the stored NotifyStatus: it shows the same 10007
									// notification and is synced the same way.
									HistoryOrderDao.updateCpResp(c, body.getTrade_id(), NotifyStatus.FAILURE.getName());
									NotificationHelper.showNotification(c, 10007, body.getPrd_name(), body.getTrade_id());
									syncNotifyStatus(c, body.getTrade_id(), NotifyStatus.FAILURE);
									return true;
								}
								// Any other non-null answer, e.g. "1", returns false and leaves
								// the local records and the server untouched.
								if (cpResp.getMessage() != null)
								{
									Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("oid=")).append(body.getTrade_id()).append("&rs=Fail&desc=CP Resp Invalid Value ").append(cpResp.getMessage()).toString());
									return false;
								}
								Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("oid=")).append(body.getTrade_id()).append("&rs=Fail&desc=CP Do No Resp").toString());
								return false;
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					} else
					if (FAILURE_CODE.equalsIgnoreCase(body.getOrder_status()) || ERROR_CODE.equalsIgnoreCase(body.getOrder_status()))
					{
						// The listener hears about a failed order only when no network is
						// available. When online, this method gives it no callback.
						if (!NetworkUtil.isNetworkAvailable(c))
						{
							try
							{
								callbackListener.onErrorResponse(new SDKError("Pay Unsuccess", 4104));
							}
							catch (Exception e)
							{
								Logs.w(LOG_TAG, (new StringBuilder("CP APP Cause An Err:")).append(e.getMessage()).append(" ,On Order:").append(body.getTrade_id()).toString());
							}
						}
						// The stored reply "02" is neither answer code. The row is marked
						// server-synced without calling OrderSyncApi.
						HistoryOrderDao.updateCpResp(c, body.getTrade_id(), "02");
						HistoryOrderDao.markServerSynced(c, body.getTrade_id());
						NotificationHelper.showNotification(c, 10008, body.getPrd_name(), body.getTrade_id());
						return true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// Reached for null or non-"ok" responses, for order statuses other than "00", "01" and
		// "99", and after any caught exception.
		return false;
	}

	/**
	 * Follows the same flow as notifyCpFromQuery, driven by the order's respData. TRADE_ID,
	 * ORDER_STATUS and PRO_NAME are read with getString, so a missing key throws and the method
	 * returns false. Results go only to GoogleOrderDao.markCpNotified, and nothing is synced to
	 * the server.
	 */
	public static boolean notifyCpFromOrder(Context context, JSONObject googleOrder)
	{
		try
		{
			JSONObject orderInfo = extractRespData(googleOrder);
			SDKCallbackListener callbackListener = null;
			if (UCCallbackListenersSets.getPayListener() != null)
			{
				callbackListener = UCCallbackListenersSets.getPayListener();
			} else if (UCCallbackListenersSets.getInitListener() != null)
			{
				callbackListener = UCCallbackListenersSets.getInitListener();
			}
			if (callbackListener == null)
			{
				Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("gw_oid=")).append(orderInfo.getString("TRADE_ID")).append("&rs=Fail&desc=Notify Fail For No Available Listeners").toString());
				return false;
			}
			// Has its own try so that a failure while building the log text does not stop the
			// notification.
			try
			{
				Logs.event(LOG_TAG, "Order Query", (new StringBuilder("gw_oid=")).append(orderInfo.getString("TRADE_ID")).append("&rs=Succ&desc=").append("resp:").append(orderInfo.toString()).toString());
			}
			catch (Exception e)
			{
				Logs.e(LOG_TAG, "unable to generate query response string");
			}
			if (SUCCESS_CODE.equalsIgnoreCase(orderInfo.getString("ORDER_STATUS")))
			{
				if (UCCallbackListenersSets.getPayListener() != null || UCCallbackListenersSets.getInitListener() != null)
				{
					Response cpResp = new Response();
					cpResp.setStatus(1);
					cpResp.setType(101);
					// Unlike the query path, the listener receives the respData fields as they
					// arrived, plus APP_ID and IMEI.
					cpResp.setData(orderInfo.toString());
					cpResp.setTradeId(orderInfo.getString("TRADE_ID"));
					Logs.w(LOG_TAG, (new StringBuilder("Notify CP,gw_oid=")).append(orderInfo.getString("TRADE_ID")).append("&rs=Start&msg=Notify Start").toString());
					try
					{
						callbackListener.onSuccessful(1, cpResp);
					}
					catch (Exception e)
					{
						Logs.w(LOG_TAG, (new StringBuilder("CP APP Cause An Err:")).append(e.getMessage()).append(" ,On Order:").append(orderInfo.getString("TRADE_ID")).toString());
					}
					try
					{
						// Accept and reject answers both mark the order notified and show the
						// 10007 notification; only the log text differs.
						if (cpResp.getMessage() != null && cpResp.getMessage().equalsIgnoreCase(SUCCESS_CODE))
						{
							Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("gw_oid=")).append(orderInfo.getString("TRADE_ID")).append("&rs=Succ&desc=CP Resp 'Success',Start Sync To Server").toString());
							GoogleOrderDao.markCpNotified(context, orderInfo.getString("TRADE_ID"));
							NotificationHelper.showNotification(context, 10007, orderInfo.getString("PRO_NAME"), orderInfo.getString("TRADE_ID"));
							return true;
						}
						if (cpResp.getMessage() != null && cpResp.getMessage().equalsIgnoreCase(FAILURE_CODE))
						{
							Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("gw_oid=")).append(orderInfo.getString("TRADE_ID")).append("&rs=Succ&desc=CP Resp 'UnSuccess',Start Sync To Server").toString());
							GoogleOrderDao.markCpNotified(context, orderInfo.getString("TRADE_ID"));
							NotificationHelper.showNotification(context, 10007, orderInfo.getString("PRO_NAME"), orderInfo.getString("TRADE_ID"));
							return true;
						}
						if (cpResp.getMessage() != null)
						{
							Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("gw_oid=")).append(orderInfo.getString("TRADE_ID")).append("&rs=Fail&desc=CP Resp Invalid Value ").append(cpResp.getMessage()).toString());
							return false;
						}
						Logs.event(LOG_TAG, "Notify CP", (new StringBuilder("gw_oid=")).append(orderInfo.getString("TRADE_ID")).append("&rs=Fail&desc=CP Do No Resp").toString());
						return false;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			} else
			if (FAILURE_CODE.equalsIgnoreCase(orderInfo.getString("ORDER_STATUS")) || ERROR_CODE.equalsIgnoreCase(orderInfo.getString("ORDER_STATUS")))
			{
				// Offline devices also get the 4104 error callback. After that, the order is
				// marked notified and the 10008 notification is shown.
				if (!NetworkUtil.isNetworkAvailable(context))
				{
					try
					{
						callbackListener.onErrorResponse(new SDKError("Pay Unsuccess", 4104));
					}
					catch (Exception e)
					{
						Logs.w(LOG_TAG, (new StringBuilder("CP APP Cause An Err:")).append(e.getMessage()).append(" ,On Order:").append(orderInfo.getString("TRADE_ID")).toString());
					}
				}
				GoogleOrderDao.markCpNotified(context, orderInfo.getString("TRADE_ID"));
				NotificationHelper.showNotification(context, 10008, orderInfo.getString("PRO_NAME"), orderInfo.getString("TRADE_ID"));
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
