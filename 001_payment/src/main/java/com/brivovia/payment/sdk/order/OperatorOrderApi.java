/*
 * Builds a signed order-creation request for a carrier payment, sends it, and retries once when no
 * parsed reply comes back. createOrder calls sendCreateRequest up to twice. Each attempt puts four
 * envelope fields in a parameter map and packs the caller's product and order details, plus device
 * and app details from the shared static GlobalConfig, into one JSON req_data string. It then
 * signs the parameters with the configured private key, posts them, and parses the UTF-8 reply.
 * Every attempt records its elapsed time under "op.makeorder" as a success or a failure.
 * Exceptions are caught inside the attempt, so callers get either null or a parsed response.
 */
package com.brivovia.payment.sdk.order;

import android.text.TextUtils;

import com.brivovia.payment.lib.crypto.Signer;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.http.HttpRequester;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.sign.SignUtil;
import com.brivovia.payment.sdk.entity.OperatorOrderResponse;
import com.brivovia.payment.sdk.entity.ProductType;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.IllegalBlockSizeException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建运营商订单
 */
public class OperatorOrderApi {

	private static final String LOG_TAG = "OperatorOrderCreate";

	private static final String API_URL = "https://payment.paysdk.example/sdk/api.htm";
	/**
	 * Sent as the "service" parameter to pick the operation at API_URL; the query and sync classes
	 * post to the same URL with their own service names.
	 */
	private static final String SERVICE_NAME = "com.9game.phone.order.create";

	/**
	 * 创建运营商订单
	 */
	public static OperatorOrderResponse createOrder(String productName, String productId, ProductType productType, String amount, String rate, String orderId, String notifyUrl, String backUrl, String currencyId, String attachInfo) {
		// 失败时重试一次
		OperatorOrderResponse response = null;
		
		// 第一次访问
		response = sendCreateRequest(productName, productId, productType, amount, rate, orderId, notifyUrl, backUrl, currencyId, attachInfo);
		// The retry runs only when the first attempt gives null: an exception before parsing, or a
		// reply that cannot be parsed. A parsed reply with a non-"ok" status is returned without
		// retry. Both attempts send the same orderId.
		if (null == response) {
			// 重试
			response = sendCreateRequest(productName, productId, productType, amount, rate, orderId, notifyUrl, backUrl, currencyId, attachInfo);
		}
		
		// Can be null after both attempts, and a non-null response may still carry a failing
		// status, so callers must check both.
		return response;
	}

	/**
	 * 真正调用下单接口
	 */
	private static OperatorOrderResponse sendCreateRequest(String productName, String productId, ProductType productType, String amount, String rate, String orderId, String notifyUrl, String backUrl, String currencyId, String attachInfo) {
		// Only the exact value "ok" counts as success at the end; any other value, including this
		// empty default, is reported to markFail as the reason.
		String resultStatus = "";
		Logs.d(LOG_TAG, "开始调用运营商下单接口[" + API_URL + "]....");
		long startAt = System.currentTimeMillis();

		// Only a parsed reply is returned; the failure reason kept in resultStatus goes only to
		// logs and the metric.
		OperatorOrderResponse response = null;
		HttpRequester client = new HttpRequester();
		try {
			// The sign parameter is added only after signing, so the signed string is built from
			// these fields plus req_data and never includes sign itself.
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", SERVICE_NAME);
			params.put("version", "1.0");
			params.put("app_id", GlobalConfig.appId);
			params.put("secure_mode", SignUtil.secureMode);

			// 请求参数
			JSONObject reqObj = new JSONObject();
			reqObj.put("operator", GlobalConfig.operator);
			// Optional fields are put only when non-empty, so the server sees them as absent
			// rather than as empty strings.
			if (!TextUtils.isEmpty(orderId)) {
				reqObj.put("order_id", orderId);
			}
			reqObj.put("prd_id", productId);
			// A null productType throws NullPointerException here; the generic catch turns that
			// into a null response, so createOrder retries.
			reqObj.put("prd_type", productType.getName());
			reqObj.put("prd_name", productName);
			reqObj.put("order_amt", amount);
			if (!TextUtils.isEmpty(rate)) {
				reqObj.put("rate", rate);
			}
			reqObj.put("sdk_ver", GlobalConfig.sdkVersion);
			reqObj.put("app_ver", GlobalConfig.appVersion);
			// GlobalConfig.countryInfo must be set before ordering; otherwise this throws and the
			// attempt fails.
			reqObj.put("country_id", GlobalConfig.countryInfo.getCountryId());
			reqObj.put("currency_id", currencyId);
			reqObj.put("channel_id", GlobalConfig.channelId);

			if (!TextUtils.isEmpty(notifyUrl)) {
				reqObj.put("notify_url", notifyUrl);
			}

			if (!TextUtils.isEmpty(backUrl)) {
				reqObj.put("back_url", backUrl);
			}

			if (!TextUtils.isEmpty(attachInfo)) {
				reqObj.put("attach_info", attachInfo);
			}

			if (!TextUtils.isEmpty(GlobalConfig.phone)) {
				reqObj.put("phone", GlobalConfig.phone);
			}

			if (!TextUtils.isEmpty(GlobalConfig.imsi)) {
				reqObj.put("imsi", GlobalConfig.imsi);
			}

			if (!TextUtils.isEmpty(GlobalConfig.imei)) {
				reqObj.put("imei", GlobalConfig.imei);
			}

			if (!TextUtils.isEmpty(GlobalConfig.mac)) {
				reqObj.put("mac", GlobalConfig.mac);
			}

			reqObj.put("model", GlobalConfig.model);
			reqObj.put("os", GlobalConfig.os);
			reqObj.put("os_ver", GlobalConfig.osVersion);
			reqObj.put("apn_type", GlobalConfig.apnType);

			// The whole JSON body travels as one string parameter, so it is covered by the
			// signature as a single value.
			params.put("req_data", reqObj.toString());

			// 签名
			String tbSign = SignUtil.buildSignString(params, null, true);
			Logs.d(LOG_TAG, "签名原始串:" + tbSign);
			// Signing errors such as IllegalBlockSizeException are caught below and leave the
			// response null.
			String signature = Signer.sign(tbSign, GlobalConfig.privateKey);
			Logs.d(LOG_TAG, "签名结果:" + signature);
			params.put("sign", signature);
			// 开始调用http接口
			byte[] retvalue = client.request(API_URL, params);
			// A null reply throws into the generic catch with the message "Network Error", which
			// leaves the response null. An empty byte array goes on to parsing.
			if ((retvalue == null) || (retvalue.length < 0)) {
				"网络没有响应，请稍后再试.".getBytes();
				throw new Exception("Network Error");
			} else {
				String resp = new String(retvalue, "UTF-8");
				response = OperatorOrderResponse.parse(resp);
			}

			// This check only picks the log line and the metric; the parsed response is returned
			// whatever its status.
			if ((null == response) || (null == response.getStatus())) {
				resultStatus = "Fortumo Order Fail For:Status No OK";
				Logs.e(LOG_TAG, "Payment Wall Order Fail For:Status No OK");
			} else if (response.getStatus().equalsIgnoreCase("ok")) {
				// If the "ok" reply has no rsp_data, the NullPointerException lands in the generic
				// catch. The metric then records a failure, but the response is already set, so it
				// is returned and createOrder does not retry.
				Logs.d(LOG_TAG, "运营商下单完毕->" + response.getRsp_data().getTrade_id());
				resultStatus = "ok";
			} else {
				Logs.e(LOG_TAG, "Fortumo Order Fail For:Status No OK");
				// For example, a reply status "fail" is recorded as "response status=fail".
				resultStatus = "response status=" + response.getStatus();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			resultStatus = e.getMessage();
			Logs.e(LOG_TAG, "Fortumo Order Fail For:" + "Unsupport Encoding");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Protocol errors are reported as "no_network" instead of the exception message.
			resultStatus = "no_network";
			Logs.e(LOG_TAG, "Fortumo Order Fail For:" + "Network Error");
		} catch (JSONException e) {
			e.printStackTrace();
			resultStatus = e.getMessage();
			Logs.e(LOG_TAG, "Fortumo Order Fail For:" + "Json Error");
		} catch (IllegalBlockSizeException e) {
			Logs.e(LOG_TAG, "Fortumo Order Fail For:" + e.getMessage());
			resultStatus = e.getMessage();
			e.printStackTrace();
		} catch (Exception e) {
			resultStatus = e.getMessage();
			Logs.e(LOG_TAG, "Fortumo Order Fail For:" + e.getMessage());
			e.printStackTrace();
		}

		long endTime = System.currentTimeMillis();
		// Milliseconds for this one attempt, covering signing, the network call and parsing.
		long cost = endTime - startAt;
		if (!TextUtils.isEmpty(resultStatus) && resultStatus.equals("ok")) {
			Logs.markSuccess("op.makeorder", cost);
		} else {
			Logs.markFail("op.makeorder", resultStatus, cost);
		}

		return response;
	}
}
