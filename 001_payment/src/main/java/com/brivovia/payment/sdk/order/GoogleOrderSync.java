/*
 * Reports a Google Wallet payment notification to the payment server and tells the caller whether
 * the server accepted it. syncOrderStatus puts the caller's JSON, unchanged, under req_data. It
 * then signs the map with GlobalConfig.privateKey, posts it and parses the reply with
 * SyncResponse. tradeId appears only in log and event text. The outcome is held in reportResult,
 * which drives both the timing record under sync.order.gw and the returned flag.
 */
package com.brivovia.payment.sdk.order;

import android.text.TextUtils;

import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.http.HttpRequester;
import com.brivovia.payment.lib.crypto.Signer;
import com.brivovia.payment.lib.sign.SignUtil;
import com.brivovia.payment.sdk.entity.NotifyStatus;
import com.brivovia.payment.sdk.entity.SyncResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.crypto.IllegalBlockSizeException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleOrderSync {

    private static final String API_URL = "https://payment.example/sdk/api.htm";
    private static final String SERVICE_NAME = "com.9game.gw.notify";
    private static final String LOG_TAG = "GoogleWalletOrderSync";


    /**
     * 用此方法向服务器同步订单状态
     * @param tradeId    订单号，用于日志
     * @param notifyJSON 请求数据
     * @param syncStatus 同步状态
     * @return true 表示同步成功
     */
    public static boolean syncOrderStatus(String tradeId, JSONObject notifyJSON, NotifyStatus syncStatus) {
        // Returns true only when the reply parses and its status equals ok, ignoring case. Any
        // exception, a null body or any other status yields false. A null notifyJSON throws before
        // any request is made and also yields false.
        Logs.d(LOG_TAG, "开始同步Google订单状态同步接口[" + API_URL + "]....");
        long startTime = System.currentTimeMillis();
        long endTime;
        HttpRequester client = new HttpRequester();
        String reportResult = null;
        try {
            //1.组装请求参数并签名
            //1.1 组装请求参数
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("service", SERVICE_NAME);
            data.put("version", "1.0");
            data.put("app_id", GlobalConfig.appId);
            data.put("secure_mode", SignUtil.secureMode);

            // notifyJSON is forwarded in its string form, so its keys are signed and sent exactly
            // as the caller built them.
            data.put("req_data", notifyJSON.toString());
            //2.5 生成签名
            String sourceSignString = SignUtil.buildSignString(data, null, true);
            Logs.d(LOG_TAG, "签名原始串:" + sourceSignString);
            String sign =
                    Signer.sign(sourceSignString, GlobalConfig.privateKey);
            Logs.d(LOG_TAG, "签名结果:" + sign);
            data.put("sign", sign);

            //3.发送网络请求
            byte[] returnVal = client.request(API_URL, data);

            //4.解析结果并返回
            if (returnVal != null && returnVal.length >= 0) {
                // Logging the raw body has its own try, so a failure there cannot stop the parse
                // that follows. This log decodes with the platform default charset, while the
                // parse below uses UTF-8.
                try {
                    Logs.w(LOG_TAG, "GW Sync,oid=" + tradeId + "&rs=Resp&desc=Remote Server Resp:" + new String(returnVal));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SyncResponse response =
                        SyncResponse.parse(new String(returnVal, "UTF-8"));
                Logs.d(LOG_TAG, "通知状态同步完毕." + response.getStatus());
                // Only ok sets reportResult to ok. Any other status is recorded with the status
                // text as the failure reason.
                if (response.getStatus().equalsIgnoreCase("ok")) {
                    Logs.event(LOG_TAG, "GW Sync", "oid=" + tradeId + "&rs=Succ&desc=Sync Success");
                    reportResult = "ok";
                } else {
                    reportResult = "response status:" + response.getStatus();
                }
            } else {
            	// A null body is reported as no_network, the same reason used for a protocol
            	// exception.
            	Logs.event(LOG_TAG, "GW Sync", "oid=" + tradeId + "&rs=Fail&desc=Fail For Network Error");
            	reportResult = "no_network";
            }
        } catch (UnsupportedEncodingException e) {
            reportResult = e.getMessage();
            e.printStackTrace();
            Logs.event(LOG_TAG, "GW Sync", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + "Unsupport Encoding");
        } catch (ClientProtocolException e) {
            reportResult = "no_network";
            e.printStackTrace();
            Logs.event(LOG_TAG, "GW Sync", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + "Network Occur Error");
        } catch (JSONException e) {
            reportResult = e.getMessage();
            e.printStackTrace();
            Logs.event(LOG_TAG, "GW Sync", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + "Json Error");
        } catch (IllegalBlockSizeException e) {
        	reportResult = e.getMessage();
			e.printStackTrace();
			Logs.event(LOG_TAG, "GW Sync", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + e.getMessage());
		}catch (Exception e) {
			reportResult = e.getMessage();
			e.printStackTrace();
			Logs.event(LOG_TAG, "GW Sync", "oid=" + tradeId + "&rs=Fail&desc=Sync Fail For:" + e.getMessage());
		}
        endTime = System.currentTimeMillis();
        boolean isOK;
        // A null reason, which happens when an exception has no message, still counts as a failure
        // because isEmpty is checked before equals.
        if (TextUtils.isEmpty(reportResult) || !reportResult.equals("ok")) {
            //未成功
            Logs.markFail("sync.order.gw", reportResult, endTime - startTime);
            isOK=false;
        } else {
        	Logs.markSuccess("sync.order.gw", endTime - startTime);
        	isOK=true;
        }
        return isOK;
    }

}
