/*
 * Sends a signed WAP order-creation request and parses the reply into a WapOrderResponse.
 * createOrder calls requestOrder and calls it once more only when the first attempt returns null.
 * requestOrder puts fixed service fields into a parameter map, adds the order and device details
 * from the arguments and GlobalConfig as one JSON string, signs the map, and posts it. Every
 * attempt ends by recording its elapsed time with Logs.markSuccess or Logs.markFail.
 */
package com.brivovia.payment.sdk.order;

import android.text.TextUtils;

import com.brivovia.payment.lib.crypto.Signer;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.http.HttpRequester;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.sign.SignUtil;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.sdk.entity.ProductType;
import com.brivovia.payment.sdk.entity.WapOrderResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.crypto.IllegalBlockSizeException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class WapOrderCreator {
	private static final String TAG = "WapOrderCreate";
	private static final String ORDER_API_URL = "https://payment.paysdk.example/sdk/api.htm";
	private static final String SERVICE_NAME = "com.9game.wap.order.create";
	
	/**
	 * The second attempt runs only on a null result: the request threw before parsing, or parse
	 * returned null. A parsed reply whose status is not "ok" is returned as it is, with no retry.
	 */
	public static WapOrderResponse createOrder(PaymentType payType, String payName, String payId, ProductType payPrdType, String orderPrice, String convertRate, String orderId, String notifyUrl, String backUrl, String currencyId, String attachInfo) {
		WapOrderResponse response = requestOrder(payType, payName, payId, payPrdType, orderPrice, convertRate, orderId, notifyUrl, backUrl, currencyId, attachInfo);
		if(response == null)
			response = requestOrder(payType, payName, payId, payPrdType, orderPrice, convertRate, orderId, notifyUrl, backUrl, currencyId, attachInfo);
		return response;
	}
	
	private static WapOrderResponse requestOrder(PaymentType payType, String payName, String payId, ProductType payPrdType, String orderPrice, String convertRate, String orderId, String notifyUrl, String backUrl, String currencyId, String attachInfo) {
		Logs.d(TAG, "开始调用标准WAP支付订单接口[" + ORDER_API_URL + "]....");
		long startTime = System.currentTimeMillis();
		
		WapOrderResponse response = null;
		// Starts as "ok", and each failure path below overwrites it. The final value becomes the
		// reason passed to markFail.
		String resultStatus = "ok";
		
		HttpRequester client = new HttpRequester();
		try {
			// The top-level map holds the envelope fields. The order details go in as the single
			// "req_data" string, so the signature over the map covers them too.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("service", SERVICE_NAME);
			params.put("version", "1.0");
			params.put("app_id", GlobalConfig.appId);
			params.put("secure_mode", SignUtil.secureMode);
			
			JSONObject req_data = new JSONObject();
			req_data.put("pay_type", payType.getName());
			req_data.put("operator", GlobalConfig.operator);
			// TextUtils.isEmpty treats null and "" alike. A missing or empty optional value leaves
			// its key out of req_data rather than sending an empty string.
			if (!TextUtils.isEmpty(orderId)) {
				req_data.put("order_id", orderId);
			}
			req_data.put("prd_id", payId);
			req_data.put("prd_type", payPrdType.getName());
			req_data.put("prd_name", payName);
			req_data.put("order_amt", orderPrice);
			if(!TextUtils.isEmpty(convertRate)) req_data.put("rate", convertRate);
			req_data.put("sdk_ver", GlobalConfig.sdkVersion);
			req_data.put("app_ver", GlobalConfig.appVersion);
			req_data.put("country_id", GlobalConfig.countryInfo.getCountryId());
			req_data.put("currency_id", currencyId);
			req_data.put("channel_id", GlobalConfig.channelId);
			if(!TextUtils.isEmpty(notifyUrl)) req_data.put("notify_url", notifyUrl);
			if(!TextUtils.isEmpty(backUrl)) req_data.put("back_url", backUrl);
			if(!TextUtils.isEmpty(attachInfo)) req_data.put("attach_info", attachInfo);
			if(!TextUtils.isEmpty(GlobalConfig.phone)) req_data.put("phone", GlobalConfig.phone);
			if(!TextUtils.isEmpty(GlobalConfig.imsi)) req_data.put("imsi", GlobalConfig.imsi);
			if(!TextUtils.isEmpty(GlobalConfig.imei)) req_data.put("imei", GlobalConfig.imei);
			if(!TextUtils.isEmpty(GlobalConfig.mac)) req_data.put("mac", GlobalConfig.mac);
			req_data.put("model", GlobalConfig.model);
			req_data.put("os", GlobalConfig.os);
			req_data.put("os_ver", GlobalConfig.osVersion);
			req_data.put("apn_type", GlobalConfig.apnType);
			params.put("req_data", req_data.toString());
			
			// The sign source is built from params as they stand here. "sign" must therefore be
			// added after this line, and any parameter added after signing is not in the source
			// string.
			String source = SignUtil.buildSignString(params, null, true);
			Logs.d(TAG, "签名原始串:" + source);
			String signValue = Signer.sign(source, GlobalConfig.privateKey);
			Logs.d(TAG, "签名结果:" + signValue);
			params.put("sign", signValue);
			
			byte[] data = client.request(ORDER_API_URL, params);
			// A null body is turned into an exception, so it lands in the general catch with the
			// message "Network Error".
			if(data == null || data.length < 0) throw new Exception("Network Error");
			response = WapOrderResponse.parse(new String(data, "UTF-8"));
			// A status that is not "ok" (compared ignoring case) and a missing status are both
			// recorded as failures. Either way the parsed response is still returned to the
			// caller.
			if(response != null && response.getStatus() != null) {
				if(response.getStatus().equalsIgnoreCase("ok")) {
					Logs.d(TAG, "标准WAP支付下单完毕->" + response.getRsp_data().getTrade_id());
				} else {
					resultStatus = "response status=" + response.getStatus();
					Logs.e(TAG, "Payment Wall Order Fail For:Status No OK");
				}
			} else {
				resultStatus = "response status=null";
				Logs.e(TAG, "Payment Wall Order Fail For:Status No OK");
			}
		} catch (UnsupportedEncodingException e) {
			resultStatus = e.getMessage();
			Logs.e(TAG, "Payment Wall Order Fail For:Unsupport Encoding");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			// A protocol failure is reported as "no_network", while the other catches report the
			// exception's own message.
			resultStatus = "no_network";
			Logs.e(TAG, "Payment Wall Order Fail For:Network Error");
			e.printStackTrace();
		} catch (JSONException e) {
			resultStatus = e.getMessage();
			Logs.e(TAG, "Payment Wall Order Fail For:Json Error");
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			resultStatus = e.getMessage();
			Logs.e(TAG, "Payment Wall Order Fail For:" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			resultStatus = e.getMessage();
			Logs.e(TAG, "Payment Wall Order Fail For:" + e.getMessage());
			e.printStackTrace();
		}
		
		// Measured from before the request was built, so the time covers signing, the network call
		// and parsing.
		long useTime = System.currentTimeMillis() - startTime;
		// Exceptions whose message is null leave resultStatus null, which also falls through to
		// markFail.
		if(!TextUtils.isEmpty(resultStatus) && resultStatus.equals("ok")) {
			Logs.markSuccess("wap.makeorder", useTime);
		} else {
			Logs.markFail("wap.makeorder", resultStatus, useTime);
		}
		
		// Can be non-null even when markFail was recorded, so callers must check the status
		// themselves.
		return response;
	}
}
