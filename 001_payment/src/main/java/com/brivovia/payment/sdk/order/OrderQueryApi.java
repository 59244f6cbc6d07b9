/*
 * Looks up an order by trade id with the same signed envelope: four fixed fields, a req_data JSON
 * holding only trade_id, and a sign value computed over them with the configured private key.
 * queryOrder returns an Object of one of two kinds. It is the parsed QueryResponse when the reply
 * status equals "ok" (case-insensitive), and an error String otherwise. Elapsed time is recorded
 * under "query.order"; there is no retry.
 */
package com.brivovia.payment.sdk.order;

import android.text.TextUtils;

import com.brivovia.payment.lib.crypto.Signer;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.http.HttpRequester;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.sign.SignUtil;
import com.brivovia.payment.sdk.entity.QueryResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.IllegalBlockSizeException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderQueryApi {

	private static final String LOG_TAG = "OrderQuery";

	private static final String API_URL = "https://payment.paysdk.example/sdk/api.htm";
	private static final String SERVICE_NAME = "com.9game.order.query";

	/**
	 * 查询接口.
	 * 
	 * @param tradeId
	 *            游戏订单
	 * @return 成功时为查询结果，否则为错误描述
	 */
	public static Object queryOrder(String tradeId) {

		Logs.d(LOG_TAG, "开始调用查询接口[" + API_URL + "]....");
		long startAt = System.currentTimeMillis();

		String status = "";
		// Kept outside the try so the error text can include the raw reply. It stays empty when
		// the failure happens before any reply is decoded.
		String resp = "";
		QueryResponse response = null;
		String errorDesc;
		HttpRequester client = new HttpRequester();
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("service", SERVICE_NAME);
			params.put("version", "1.0");
			params.put("app_id", GlobalConfig.appId);
			params.put("secure_mode", SignUtil.secureMode);

			// 请求参数
			JSONObject reqObj = new JSONObject();
			reqObj.put("trade_id", tradeId);

			params.put("req_data", reqObj.toString());

			// 签名
			String tbSign = SignUtil.buildSignString(params, null, true);
			Logs.d(LOG_TAG, "签名原始串:" + tbSign);
			String signature = Signer.sign(tbSign, GlobalConfig.privateKey);
			Logs.d(LOG_TAG, "签名结果:" + signature);
			params.put("sign", signature);

			// 调用远程接口
			byte[] retvalue = client.request(API_URL, params);

			// A null or empty reply throws into the generic catch, giving the description "Network
			// Error,Resp:" because resp is still empty.
			if ((retvalue == null) || (retvalue.length <= 0)) {
				throw new Exception("Network Error");
			} else {
				resp = new String(retvalue, "UTF-8");
				response = QueryResponse.parse(resp);
				if ((null != response) && (null != response.getStatus()) && (response.getStatus().equalsIgnoreCase("ok"))) {
					status = "ok";
				} else {
					// An unreadable reply (null parse) gives status "response status=null".
					status = "response status=" + (response == null ? null : response.getStatus());
				}
			}
			// Normal completion clears the description. So a parsed reply with status "fail" sets
			// status to "response status=fail", but the caller receives an empty String.
			errorDesc = "";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			status = e.getMessage();
			errorDesc = "Unsupport Encoding,Resp:" + resp;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			status = "no_network";
			errorDesc = "Network Error";
		} catch (JSONException e) {
			e.printStackTrace();
			status = e.getMessage();
			errorDesc = "Json Error,Resp:" + resp;
		} catch (IllegalBlockSizeException e) {
			Logs.e(LOG_TAG, "Fail For:" + e.getMessage());
			status = e.getMessage();
			e.printStackTrace();
			// Signing block-size errors also return an empty description; only the log line
			// carries the message.
			errorDesc = "";
		} catch (Exception e) {
			e.printStackTrace();
			status = e.getMessage();
			errorDesc = status + ",Resp:" + resp;
		}

		long endTime = System.currentTimeMillis();
		long cost = endTime - startAt;
		Object retValue;
		if (!TextUtils.isEmpty(status) && status.equals("ok")) {
			Logs.markSuccess("query.order", cost);
			// Callers must test whether the result is a QueryResponse or a String to tell success
			// from failure.
			retValue = response;
		} else {
			Logs.markFail("query.order", status, cost);
			retValue = errorDesc;
		}

		return retValue;
	}
}
