/*
 * Performs the SDK authorization call. requestAuth reads app and device values from
 * IShareVarsOperater and packs the device details as one JSON string under req_data. It signs the
 * parameter map, posts it to API_URL and hands the UTF-8 body to AuthResponse.parse. Every failure
 * reaches the caller as an SDKError whose code groups the cause: -256 for encoding, -257 for
 * network and -258 for data or JSON. authWithRetry wraps requestAuth with one extra attempt.
 */
package com.brivovia.payment.sdk.order;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.http.HttpRequester;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.lib.crypto.Signer;
import com.brivovia.payment.lib.sign.SignUtil;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.entity.AuthResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.crypto.IllegalBlockSizeException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {

    private static final String API_URL = "https://payment.example/sdk/api.htm";
    private static final String SERVICE_NAME = "com.9game.pay.auth";
    private static final String LOG_TAG = "Auth";
    
    /**
     * Makes at most two attempts. If the first call throws, the second one runs outside any catch,
     * so its SDKError reaches the caller unchanged. A first attempt that succeeds skips the
     * second.
     */
    public static void authWithRetry() throws SDKError {
    	try {
			requestAuth();
		} catch (Exception e) {
			requestAuth();
		}
    }

    /**
     * 调用授权接口
     *
     * @throws com.brivovia.payment.sdk.SDKError   
     */
    public static void requestAuth() throws  SDKError {
        Logs.d(LOG_TAG, "开始调用授权接口[" + API_URL + "]....");
        try {
            //1.组装请求参数并签名
            //1.1 组装请求参数
            HashMap<String, String> data = new HashMap<String, String>();
            // service, version, app_id, secure_mode and req_data all go into the signed string, so
            // every one of them must be in the map before the signature is built.
            data.put("service", SERVICE_NAME);
            data.put("version", "1.1");
            data.put("app_id", IShareVarsOperater.getAPP_ID());
            data.put("secure_mode", SignUtil.secureMode);
            // The device and app details travel as a single JSON string under req_data rather than
            // as separate form fields.
            JSONObject reqDataObj = new JSONObject();
            reqDataObj.put("sdk_ver", IShareVarsOperater.getSDK_VERSION());
            reqDataObj.put("app_ver", IShareVarsOperater.getAPP_VERSION_CODE());
            reqDataObj.put("country_id", IShareVarsOperater.getCountryCode());
            reqDataObj.put("channel_id", IShareVarsOperater.getCHANNEL_ID());
            reqDataObj.put("operator", IShareVarsOperater.getSIM_OPERATOR());
            reqDataObj.put("phone", IShareVarsOperater.getPHONE_NUMBER());
            reqDataObj.put("imsi", IShareVarsOperater.getPHONE_IMSI());
            reqDataObj.put("imei", IShareVarsOperater.getEQUIPMENT_IMEI());
            //添加到数据列表
            data.put("req_data", reqDataObj.toString());
            //2.5 生成签名
            String sourceSignString = SignUtil.buildSignString(data, null, true);
            Logs.d(LOG_TAG, "签名原始串:" + sourceSignString);
            // The sign key is added only after signing, so the signature does not cover itself.
            // The same map, now holding sign, is what HttpRequester posts.
            String sign =
                    Signer.sign(sourceSignString, IShareVarsOperater.getPRIVATE_KEY());
            Logs.d(LOG_TAG, "签名结果:" + sign);
            data.put("sign", sign);

            //3.发送网络请求
            HttpRequester client = new HttpRequester();
            // A null body goes to the else branch below and becomes a -257 network error.
            byte[] returnVal = client.request(API_URL, data);

            //4.解析结果并返回
            if (returnVal != null && returnVal.length >= 0) {
                // The value returned by AuthResponse.parse is not kept, so on success this method
                // gives the caller nothing but the absence of an exception.
                AuthResponse.parse(new String(returnVal, "UTF-8"));
                Logs.d(LOG_TAG, "授权完毕.");

            } else {
                throw new SDKError("network occur error,please make sure network is connected.", -257);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:unsupport encoding.",-256);
        } catch (ClientProtocolException e){
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Network occur error.",-257);
        } catch (IOException e){
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Network read data occur error.",-257);
        }catch (JSONException e){
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Json Object is error.",-258);
        }catch(NullPointerException e){
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Network occur error.",-257);
        }catch (IllegalBlockSizeException e){
        	e.printStackTrace();
        	throw new SDKError("Auth proccess fail reason:Data is error.",-258);
        }catch (Exception e) {
            e.printStackTrace();
            throw new SDKError("Auth proccess fail reason:Data is error.",-258);
        } 
    }

}
