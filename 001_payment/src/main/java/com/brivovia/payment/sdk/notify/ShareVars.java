/*
 * Holds process-wide static state shared by the payment code, including the callback that
 * NotificationHelper reports to. It also sends a generic payment-failure error to the app
 * listener.
 */
package com.brivovia.payment.sdk.notify;

import com.brivovia.payment.commons.UCCallbackListenersSets;
import com.brivovia.payment.lib.callback.CallbackHandler;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.entity.AuthResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class ShareVars
{
	public static final int DEFAULT_FLAG = 1;
	/**
	 * When set, NotificationHelper calls this with {notificationType, tradeId} before each
	 * notification; when null, that step is skipped.
	 */
	public static CallbackHandler callback;
	public static AuthResponse authResponse;
	public static List<Product> products;
	/**
	 * Vector synchronizes each single add or remove, but compound steps such as check-then-remove
	 * still need outside locking.
	 */
	public static Vector<HashMap<String, JSONObject>> pendingNotifies = new Vector<>();
	public static Vector<HashMap<String, JSONObject>> retryNotifies = new Vector<>();
	public static int currentPageId = 0;

	public ShareVars()
	{
	}

	/**
	 * Uses the same pay-then-init listener order as CpNotifier and sends error code 4104. With no
	 * listener it does nothing, and an exception from the listener is logged with the trade id
	 * instead of propagating.
	 */
	public static void notifyOrderFailure(String tradeId)
	{
		try
		{
			SDKCallbackListener callbackListener = null;
			if (UCCallbackListenersSets.getPayListener() != null)
			{
				callbackListener = UCCallbackListenersSets.getPayListener();
			} else if (UCCallbackListenersSets.getInitListener() != null)
			{
				callbackListener = UCCallbackListenersSets.getInitListener();
			}
			if (callbackListener != null)
				callbackListener.onErrorResponse(new SDKError("Pay Unsuccess", 4104));
		}
		catch (Exception e)
		{
			Logs.e("ShareVars", (new StringBuilder("OrderId:")).append(tradeId).append(" Fail To Notify OrderFail Value To CP").toString());
		}
	}
}
