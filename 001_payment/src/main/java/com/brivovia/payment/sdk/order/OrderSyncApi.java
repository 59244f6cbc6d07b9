/*
 * Reports the developer's notify status for a trade back to the server, using the shared signed
 * envelope. The req_data JSON carries trade_id and the status name, and a sign value is added
 * after signing with the configured private key. The reply is parsed as a SyncResponse, and its
 * status, compared case-insensitively with "ok", becomes the boolean result. Most outcomes are
 * also written as "Sync Result" events keyed by trade id. Elapsed time goes to
 * "sync.order.normal", and exceptions are caught so the call returns false rather than throwing.
 */
package com.brivovia.payment.sdk.order;

import android.text.TextUtils;

import com.brivovia.payment.lib.crypto.Signer;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.http.HttpRequester;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.sign.SignUtil;
import com.brivovia.payment.sdk.entity.NotifyStatus;
import com.brivovia.payment.sdk.entity.SyncResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.IllegalBlockSizeException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSyncApi {
	private static final String LOG_TAG = "OrderSync";

	private static final String API_URL = "https://payment.paysdk.example/sdk/api.htm";
	private static final String SERVICE_NAME = "com.9game.notify.sync";

	/**
	 * 开发者通知状态同步接口.
	 * 
	 * @param tradeId
	 *            游戏订单
	 * @param notifyStatus
	 *            游戏通知状态
	 * @return 成功|失败
	 */
	public static boolean syncOrderStatus(String tradeId, NotifyStatus notifyStatus) {
		Logs.d(LOG_TAG, "开始通知状态同步接口[" + API_URL + "]....");
		long startAt = System.currentTimeMillis();

		String resultStatus = "";
		// Becomes true only in the final check, when resultStatus is exactly "ok".
		boolean isSuccess = false;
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
			// A null notifyStatus throws NullPointerException here. The generic catch logs a
			// failure event, and the method returns false.
			reqObj.put("notify_status", notifyStatus.getName());

			params.put("req_data", reqObj.toString());

			// 签名
			String tbSign = SignUtil.buildSignString(params, null, true);
			Logs.d(LOG_TAG, "签名原始串:" + tbSign);
			String signature = Signer.sign(tbSign, GlobalConfig.privateKey);
			Logs.d(LOG_TAG, "签名结果:" + signature);
			params.put("sign", signature);

			
			// 开始调用远程httpClient接口
			byte[] retvalue = client.request(API_URL, params);

			// A null reply raises no exception. It is marked "no_network" directly, with its own
			// failure event.
			if ((retvalue == null) || (retvalue.length < 0)) {
				Logs.event(LOG_TAG, "Sync Result", "oid=" + tradeId + "&rs=Fail&desc=Fail For Network Error");
				resultStatus = "no_network";
			} else {
				// The inner try keeps a failure while building this warning from stopping the
				// sync. The warning decodes the bytes with the platform default charset, while
				// parsing below uses UTF-8.
				try {
					Logs.w(LOG_TAG, "Sync Result,oid=" + tradeId + "&rs=Resp&desc=Remote Server Resp:" + new String(retvalue));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The reply is decoded as UTF-8 before it is handed to SyncResponse.parse.
				SyncResponse response = SyncResponse.parse(new String(retvalue, "UTF-8"));
				// A null parse result is a failure with status "response status:null".
				Logs.d(LOG_TAG, "通知状态同步完毕." + (response == null ? null : response.getStatus()));
				if ((null != response) && (null != response.getStatus()) && (response.getStatus().equalsIgnoreCase("ok"))) {
					// A success event is logged only when the parsed status matches "ok"
					// case-insensitively.
					Logs.event(LOG_TAG, "Sync Result", "oid=" + tradeId + "&rs=Succ&desc=Sync Success");
					resultStatus = "ok";
				} else {
					// A failure on this path is not written with Logs.event; only the status
					// reaches markFail.
					resultStatus = "response status:" + (response == null ? null : response.getStatus());
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			resultStatus = e.getMessage();
			Logs.event(LOG_TAG, "Sync Result", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + "Unsupport Encoding");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Protocol errors get the same "no_network" status as a null reply, so the metric
			// records both the same way.
			resultStatus = "no_network";
			Logs.event(LOG_TAG, "Sync Result", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + "Network Occur Error");
		} catch (JSONException e) {
			e.printStackTrace();
			resultStatus = e.getMessage();
			Logs.event(LOG_TAG, "Sync Result", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + "Json Error");
		} catch (IllegalBlockSizeException e) {
			resultStatus = e.getMessage();
			e.printStackTrace();
			Logs.event(LOG_TAG, "Sync Result", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			resultStatus = e.getMessage();
			Logs.event(LOG_TAG, "Sync Result", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + e.getMessage());
		}

		long endTime = System.currentTimeMillis();
		long cost = endTime - startAt;
		// Only the exact value "ok" marks success. The case-insensitive match above already stored
		// it in lowercase.
		if (!TextUtils.isEmpty(resultStatus) && resultStatus.equals("ok")) {
			isSuccess = true;
			Logs.markSuccess("sync.order.normal", cost);
		} else {
			Logs.markFail("sync.order.normal", resultStatus, cost);
		}

		return isSuccess;
	}
}
