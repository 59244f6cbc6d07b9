/*
 * Places a Google Wallet order on the payment server and reports how long it took. createOrder
 * calls requestOrder and calls it once more when the result is null. requestOrder builds a
 * parameter map from GlobalConfig and the caller's product values, signs it with
 * GlobalConfig.privateKey, posts it with HttpRequester and parses the reply into a
 * GoogleWalletOrderResponse. Each attempt records its elapsed time under gw.makeorder with
 * Logs.markSuccess or Logs.markFail, so a retried order produces two timing records.
 */
package com.brivovia.payment.sdk.order;

import android.text.TextUtils;

import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.http.HttpRequester;
import com.brivovia.payment.lib.crypto.Signer;
import com.brivovia.payment.lib.sign.SignUtil;
import com.brivovia.payment.sdk.entity.GoogleWalletOrderResponse;
import com.brivovia.payment.sdk.entity.ProductType;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.crypto.IllegalBlockSizeException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleOrderCreator {

    private static final String API_URL = "https://payment.example/sdk/api.htm";
    private static final String SERVICE_NAME = "com.9game.gw.order.create";
    private static final String LOG_TAG = "GoogleOrderCreate";

    /**
     * A non-null response is returned as is, even when its status is not ok. Only a null result
     * triggers the second attempt, and that second result, null or not, is returned without
     * further checks.
     */
    public static GoogleWalletOrderResponse createOrder(String prdName, String prdId, ProductType prdType,
                                                        String amtInFen, String rate, String tradeId,
                                                        String notifyUrl, String backUrl, String currencyId, String attachInfo) {
        GoogleWalletOrderResponse result = requestOrder(prdName, prdId, prdType,
                amtInFen, rate, tradeId,
                notifyUrl, backUrl, currencyId, attachInfo);
        // 第一次请求未得到结果时重试一次
        return result == null ? requestOrder(prdName, prdId, prdType,
                amtInFen, rate, tradeId,
                notifyUrl, backUrl, currencyId, attachInfo) : result;
    }

    /**
     * 用此方法向服务器下单获取单号
     * @param prdName    商品名称
     * @param prdId      商品ID
     * @param prdType    商品类型
     * @param amtInFen   订单金额
     * @param rate       费率，可为空
     * @param tradeId    订单号，可为空
     * @param notifyUrl  异步通知地址，可为空
     * @param backUrl    返回url，可为空
     * @param currencyId 货币id
     * @param attachInfo 附加信息，可为空
     * @return  null 表示请求失败
     */
    private static GoogleWalletOrderResponse requestOrder(String prdName, String prdId, ProductType prdType,
                                                          String amtInFen, String rate, String tradeId,
                                                          String notifyUrl, String backUrl, String currencyId, String attachInfo) {
        // Returns null whenever an exception is caught before parsing completes. A parsed reply
        // with a non-ok status is still returned, so callers must check getStatus themselves.
        Logs.d(LOG_TAG, "开始调用谷歌下单接口[" + API_URL + "]....");
        HttpRequester client = new HttpRequester();
        // The timer starts before the parameters are built, so the measured time covers signing,
        // the network call and parsing.
        long startTime = System.currentTimeMillis();
        long endTime;
        // reportResult stays null until a branch sets it. Below, null counts as a failure, as does
        // any value other than ok.
        String reportResult = null;
        GoogleWalletOrderResponse resBody = null;
        try {
            //1.组装请求参数并签名
            //1.1 组装请求参数
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("service", SERVICE_NAME);
            data.put("version", "1.0");
            data.put("app_id", GlobalConfig.appId);
            data.put("secure_mode", SignUtil.secureMode);

            JSONObject reqDataObj = new JSONObject();
            //运营商标识
            reqDataObj.put("operator", GlobalConfig.operator);
            //订单号        选填
            if (!TextUtils.isEmpty(tradeId)) {
                reqDataObj.put("order_id", tradeId);
            }
            //商品唯一编号
            reqDataObj.put("prd_id", prdId);
            //商品类型
            reqDataObj.put("prd_type", prdType.getName());
            //商品标题
            reqDataObj.put("prd_name", prdName);
            //订单总金额
            reqDataObj.put("order_amt", amtInFen);
            //费率            选填
            if (!TextUtils.isEmpty(rate)) {
                reqDataObj.put("rate", rate);
            }
            //sdk版本
            reqDataObj.put("sdk_ver", GlobalConfig.sdkVersion);
            //游戏版本编号
            reqDataObj.put("app_ver", GlobalConfig.appVersion);
            //国家id
            reqDataObj.put("country_id", GlobalConfig.countryInfo.getCountryId());
            //货币id
            reqDataObj.put("currency_id", currencyId);
            //渠道id
            reqDataObj.put("channel_id", GlobalConfig.channelId);
            //异步通知URL     选填
            if (!TextUtils.isEmpty(notifyUrl)) {
                reqDataObj.put("notify_url", notifyUrl);
            }
            //返回游戏url     选填
            if (!TextUtils.isEmpty(backUrl)) {
                reqDataObj.put("back_url", backUrl);
            }
            //该单子附加信息    选填
            if (!TextUtils.isEmpty(attachInfo)) {
                reqDataObj.put("attach_info", attachInfo);
            }
            //设备信息        选填
            if (!TextUtils.isEmpty(GlobalConfig.phone)) {
                reqDataObj.put("phone", GlobalConfig.phone);
            }
            //设备信息        选填
            if (!TextUtils.isEmpty(GlobalConfig.imsi)) {
                reqDataObj.put("imsi", GlobalConfig.imsi);
            }
            //设备信息        选填
            if (!TextUtils.isEmpty(GlobalConfig.imei)) {
                reqDataObj.put("imei", GlobalConfig.imei);
            }
            //设备信息        选填
            if (!TextUtils.isEmpty(GlobalConfig.mac)) {
                reqDataObj.put("mac", GlobalConfig.mac);
            }
            //设备信息
            reqDataObj.put("model", GlobalConfig.model);
            //设备信息
            reqDataObj.put("os", GlobalConfig.os);
            //设备信息
            reqDataObj.put("os_ver", GlobalConfig.osVersion);
            //设备信息
            reqDataObj.put("apn_type", GlobalConfig.apnType);
            //添加到数据列表
            data.put("req_data", reqDataObj.toString());
            //2.5 生成签名
            String sourceSignString = SignUtil.buildSignString(data, null, true);
            Logs.d(LOG_TAG, "签名原始串:" + sourceSignString);
            String sign =
                    Signer.sign(sourceSignString, GlobalConfig.privateKey);
            Logs.d(LOG_TAG, "签名结果:" + sign);
            // The signature is computed before sign is added, and the map that gets posted
            // includes it.
            data.put("sign", sign);

            //3.发送网络请求
            byte[] returnVal = client.request(API_URL, data);

            //4.解析结果并返回
            if (returnVal != null && returnVal.length >= 0) {
                resBody =
                        GoogleWalletOrderResponse.parse(new String(returnVal, "UTF-8"));
                // Only a status equal to ok, ignoring case, counts as success in the timing
                // report. If getStatus throws here, resBody is already set and is still returned
                // after the catch records the failure.
                if (resBody.getStatus().equalsIgnoreCase("ok")) {
                    Logs.d(LOG_TAG, "谷歌下单完毕->" + resBody.getRsp_data().getTrade_id());
                    reportResult = "ok";
                } else {
                    Logs.e(LOG_TAG, "Google Order Fail For:Status No OK");
                    reportResult = "response status=" + resBody.getStatus();
                }
            } else {
                "网络没有响应，请稍后再试.".getBytes();
                // A missing body is turned into an exception so that the generic catch records its
                // message, Network Error, as the failure reason.
                throw new Exception("Network Error");
            }
        } catch (UnsupportedEncodingException e) {
            reportResult = e.getMessage();
            e.printStackTrace();
            Logs.e(LOG_TAG, "Google Order Fail For:" + "Unsupport Encoding");
        } catch (ClientProtocolException e) {
            // A protocol failure is reported with the fixed reason no_network rather than the
            // exception's message.
            reportResult = "no_network";
            e.printStackTrace();
            Logs.e(LOG_TAG, "Google Order Fail For:" + "Network Error");
        } catch (JSONException e) {
            reportResult = e.getMessage();
            e.printStackTrace();
            Logs.e(LOG_TAG, "Google Order Fail For:" + "Json Error");
        } catch (IllegalBlockSizeException e) {
        	reportResult = e.getMessage();
        	Logs.e(LOG_TAG, "Google Order Fail For:" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			// The other catches record the exception message, which can be null; in that case
			// markFail receives null as the reason.
			reportResult = e.getMessage();
			Logs.e(LOG_TAG, "Google Order Fail For:" + e.getMessage());
			e.printStackTrace();
		}
        endTime = System.currentTimeMillis();
        // isEmpty handles null before equals is called, so a null reason is still counted as a
        // failure.
        if (TextUtils.isEmpty(reportResult) || !reportResult.equals("ok")) {
            //未成功
            Logs.markFail("gw.makeorder", reportResult, endTime - startTime);
        } else {
            Logs.markSuccess("gw.makeorder", endTime - startTime);
        }
        // resBody is null when parsing never completed, and createOrder uses that null as its
        // signal to retry.
        return resBody;
    }

}
