/*
 * Records the outcome of a Google billing purchase for an order through two background tasks that
 * recordGoogleOrder submits. One writes the gateway order id and result code onto the stored
 * Google order. The other builds the JSON later given to the CP: the order id, a notify flag, and
 * a respData object with product, price and status fields. It saves that JSON as both the order's
 * data and its query result. Both tasks go to AsyncExecutor separately, and nothing here waits for
 * one before the other. A purchase counts as paid only when the billing response and the purchase
 * state are both 0.
 */
package com.brivovia.payment.sdk.operator;

import android.content.Context;
import android.os.Bundle;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.billing.google.GoogleBillingResult;
import com.brivovia.payment.lib.billing.google.GooglePurchase;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.data.dao.GoogleOrderDao;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谷歌订单准备服务器同步的工具类
 *
 */
public class GoogleSyncOrderOperator {
    private static final String TAG = "GoogleSyncOrderOperator";
    
    /**
     * Google在支付时,需要两个动作：
     * 1、在本地修改订单
     * 2、将订单加入到与服务器同步的队列中
     */
    public static void recordGoogleOrder(Context context, Product product, String orderId, GoogleBillingResult result, GooglePurchase purchase, int code, Bundle requestParams) {
    	// Both calls return at once; the work runs on AsyncExecutor.
    	updateOrderStatus(context, orderId, result, purchase);
    	addGoogleNotifyOrder(context, product, orderId, result, purchase, code, requestParams);
    }
    
    /**
     * 记录下订单的状态
     */
    private static void updateOrderStatus(final Context context, final String orderId, final GoogleBillingResult result, final GooglePurchase purchase){
        AsyncExecutor.execute(new Runnable(){
            @Override
            public void run(){
                String gw_order_id = "";
                String gw_result = "";
                
                // Three cases. A paid purchase gives the purchase's order id and "0". An unpaid
                // purchase gives the purchase's order id and the billing response code, for
                // example response 7 gives "7". With no purchase, gw_order_id stays "" and
                // gw_result is the response code.
                if(purchase != null){
                    int responseCode = result.getResponse();
                    int purchaseState = purchase.getPurchaseState();
                    boolean isPaySuccess = responseCode == 0 && purchaseState == 0;
                    if(isPaySuccess){
                        gw_order_id = "" + purchase.getOrderId();
                        // isPaySuccess is always true in this branch, so gw_result is "0".
                        gw_result = isPaySuccess ? "0" : "" + purchaseState;
                    }else{
                        gw_order_id = "" + purchase.getOrderId();
                        gw_result = "" + result.getResponse();
                    }
                }else{
                    gw_result = "" + result.getResponse();
                }
                GoogleOrderDao.updateOrderCreated(context, orderId, gw_order_id, gw_result);
            }
        });
    }
    
    private static void addGoogleNotifyOrder(final Context context, final Product product, final String orderId, final GoogleBillingResult result, final GooglePurchase purchase, final int code, final Bundle requestParams){
        AsyncExecutor.execute(new Runnable(){
            @Override
            public void run(){
                HashMap notifyOrder = new HashMap();
                
                JSONObject orderJson = new JSONObject();
                try {
                    orderJson.put("orderId", orderId);
                    // The order starts as not yet notified to the CP.
                    orderJson.put("notifiFlag", false);
                    
                    JSONObject respData = new JSONObject();
                    respData.put("PRO_ID", product.getId());
                    // Bundle.getString returns null for a missing key, and org.json's put with a
                    // null value removes the key, so CP_ORDER_ID is absent when cp_order_id is
                    // missing.
                    respData.put("CP_ORDER_ID", requestParams.getString("cp_order_id"));
                    respData.put("TRADE_ID", orderId);
                    respData.put("CURRENCY_ID", product.getCurrencyId());
                    respData.put("PAY_TYPE", "201");
                    respData.put("PAY_MONEY", product.getPrice());
                    respData.put("COIN_RATE", product.getRate());
                    // purchase is checked for null before its state is read, so a missing purchase
                    // gives status "01".
                    boolean isSuccess = result.getResponse() == 0 && purchase != null && purchase.getPurchaseState() == 0;
                    if(isSuccess){
                        respData.put("ORDER_STATUS", "00");
                        // The finish time is the purchase time only for a paid order; otherwise it
                        // is "".
                        respData.put("ORDER_FINISH_TIME", purchase.getPurchaseTime());
                    }else{
                        respData.put("ORDER_STATUS", "01");
                        respData.put("ORDER_FINISH_TIME", "");
                    }
                    respData.put("PRO_NAME", product.getName());
                    respData.put("PRO_TYPE", product.getType());
                    respData.put("EXT_INFO", "");
                    // Unlike CP_ORDER_ID, ATTACH_INFO falls back to "", so the key is always
                    // present.
                    if(requestParams.getString("attach_info") != null){
                        respData.put("ATTACH_INFO", requestParams.getString("attach_info"));
                    }else{
                        respData.put("ATTACH_INFO", "");
                    }
                    
                    orderJson.put("respData", respData);
                    
                    // The same JSON is stored twice, first as the order's data and then as its
                    // query result.
                    GoogleOrderDao.saveOrder(context, orderId, orderJson.toString());
                    // The purchase's outcome is this order's query result; storing it starts GoogleOrderNotifyHandler.
                    GoogleOrderDao.updateQueryResult(context, orderId, orderJson.toString());
                    Logs.w(TAG, "GoogleWallet OrderId:"+orderId + " Added To DB");
                } catch (JSONException e) {
                    // Only a JSONException is caught here; the record is not saved when it occurs
                    // before saveOrder.
                    Logs.e(TAG, "OrderId " + orderId + "Add To Google Notify Stack Fail By Json Error");
                }    
            }
        });
    }
}
