/*
 * Moves order lists kept in shared preferences into the database DAOs and then clears them so they
 * are imported once. Each list is an encoded string. It is decoded with CodecUtil, parsed as a
 * JSON array, and each entry is written through HistoryOrderDao or GoogleOrderDao. The preference
 * key is then set to "" so later calls find nothing. Three preference files are read: history
 * orders, orders awaiting server sync with their CP response, and a Google file holding both a
 * sync list and a notify list. The public wrappers swallow every exception so the handler
 * factories can call them at startup.
 */
package com.brivovia.payment.sdk.operator;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.util.CodecUtil;
import com.brivovia.payment.sdk.data.dao.GoogleOrderDao;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History order import operator
 * 
 */
public class HistoryRecordImportOperator {
	private static final String TAG = "HistoryRecordImportOperator";
	private static final String HISTORY_ORDER_PREF = "HistoryOrder";
	private static final String ORDER_LIST_KEY = "orderList";
	
	private static final String SYNC_ORDER_PREF = "SyncOrder";
	private static final String SYNC_ORDER_LIST_KEY = "syncOrderList";
	
	private static final String GOOGLE_SYNC_ORDER_PREF = "GoogleSyncOrder";
    private static final String GOOGLE_SYNC_ORDER_LIST_KEY = "googleSyncOrderList";
    /**
     * Both Google keys live in the same GoogleSyncOrder preference file.
     */
    private static final String GOOGLE_NOTIFY_ORDER_LIST_KEY = "googleNotifiOrderList";
	
	/**
	 * Any exception, such as one from decoding, is dropped here; the caller goes on without
	 * imported orders.
	 */
	public static void importHistoryOrders(Context context){
		try {
		    importHistoryOrderList(context);
		} catch (Exception e) {}
	}
	
	public static void importSyncOrders(Context context){
		try {
			importSyncOrderList(context);
		} catch (Exception e) {}
	}
	
	public static void importGoogleOrders(Context context){
        try {
            importGoogleOrderLists(context);
        } catch (Exception e) {}
    }
	
	/**
	 * Each entry becomes a history order with empty time and ext info and an empty thirty-minute
	 * mark, plus its CPResponse as cpResp. An entry missing CPResponse is left half written,
	 * because the insert and the mark have already run when getString throws.
	 */
	public static void importSyncOrderList(Context context){
		SharedPreferences sharePref = context.getSharedPreferences(SYNC_ORDER_PREF, Context.MODE_PRIVATE);
		String orderList = sharePref.getString(SYNC_ORDER_LIST_KEY, "");
		Logs.d(TAG, "add sync order");
        // An empty string means nothing was stored or the list was already imported.
        if(!"".equalsIgnoreCase(orderList)){
            // Decoding happens outside the try, so a decode failure leaves the key as it is. new
            // String(bytes) uses the platform default charset.
            final String decodeOrderList = new String(CodecUtil.decode(orderList));
            JSONArray orders = null;
            try {
                orders = new JSONArray(decodeOrderList);
                Logs.d(TAG, "syncOrder count :" + (orders != null ? orders.length() : 0)+" value:" + (orders == null ? "" : decodeOrderList));
                JSONObject orderJson;
                if(orders != null){
                    for (int i = 0; i < orders.length(); i++){
                        orderJson = orders.getJSONObject(i);
                        try {
                            HistoryOrderDao.insertOrder(context, orderJson.getString("orderId"), "", "");
                            HistoryOrderDao.markThirtyMinsOrder(context, orderJson.getString("orderId"), "");
                            HistoryOrderDao.updateCpResp(context, orderJson.getString("orderId"), orderJson.getString("CPResponse"));
                        } catch (Exception e) {}
                    }
                }
            } catch (Exception e1) {
            	// A parse failure is only logged, and the key is still cleared below, so an
            	// unparsable list is dropped rather than retried.
            	e1.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putString(SYNC_ORDER_LIST_KEY, "");
        editor.commit();
	}
	
	/**
	 * Two lists are read in turn from one preference file. Sync entries are saved with empty data,
	 * marked CP-notified and given their gateway fields. Notify entries are saved with their full
	 * JSON as both data and query result.
	 */
	public static void importGoogleOrderLists(Context context){
	    SharedPreferences sharePref = context.getSharedPreferences(GOOGLE_SYNC_ORDER_PREF, Context.MODE_PRIVATE);
        String orderList = sharePref.getString(GOOGLE_SYNC_ORDER_LIST_KEY, "");
        Logs.d(TAG, "add sync order");
        if(!"".equalsIgnoreCase(orderList)){
            final String decodeOrderList = new String(CodecUtil.decode(orderList));
            JSONArray orders = null;
            try {
                orders = new JSONArray(decodeOrderList);
                Logs.d(TAG, "syncOrder count :" + (orders != null ? orders.length() : 0)+" value:" + (orders == null ? "" : decodeOrderList));
                JSONObject orderJson;
                if(orders != null){
                    for (int i = 0; i < orders.length(); i++){
                        orderJson = orders.getJSONObject(i);
                        try {
                            // Google entries are keyed by trade_id, unlike the orderId used by the
                            // history lists.
                            GoogleOrderDao.saveOrder(context, orderJson.getString("trade_id"), "");
                            // These entries are marked CP-notified right away and get no notify
                            // JSON, unlike entries of the notify list.
                            GoogleOrderDao.markCpNotified(context, orderJson.getString("trade_id"));
                            GoogleOrderDao.updateOrderCreated(context, orderJson.getString("trade_id"), orderJson.getString("gw_order_id"), orderJson.getString("gw_result"));
                        } catch (Exception e) {}
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putString(GOOGLE_SYNC_ORDER_LIST_KEY, "");
        // The sync list is cleared and committed before the notify list is read, so a later
        // failure cannot cause it to be imported again.
        editor.commit();
        // 导入谷歌钱包需要添加通知给CP的订单
        orderList = sharePref.getString(GOOGLE_NOTIFY_ORDER_LIST_KEY, "");
        Logs.d(TAG, "add notifi order");
        if(!"".equalsIgnoreCase(orderList)){
            // As with the sync list, a decode failure here skips the clearing below.
            final String decodeOrderList = new String(CodecUtil.decode(orderList));
            JSONArray orders = null;
            try {
                orders = new JSONArray(decodeOrderList);
                Logs.d(TAG, "googleNotifiOrder count :" + (orders != null ? orders.length() : 0)+" value:" + (orders == null ? "" : decodeOrderList));
                JSONObject orderJson;
                if(orders != null){
                    for (int i = 0; i < orders.length(); i++){
                        orderJson = orders.getJSONObject(i);
                        try {
                            // The entry is kept as the order's notify JSON and queued for the CP
                            // (GoogleOrderNotifyHandler).
                            GoogleOrderDao.saveOrder(context, orderJson.getString("trade_id"), orderJson.toString());
                            GoogleOrderDao.updateQueryResult(context, orderJson.getString("trade_id"), orderJson.toString());
                            GoogleOrderDao.updateOrderCreated(context, orderJson.getString("trade_id"), orderJson.getString("gw_order_id"), orderJson.getString("gw_result"));
                        } catch (Exception e) {}
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // The same editor is reused; this commit writes the cleared notify key.
        editor.putString(GOOGLE_NOTIFY_ORDER_LIST_KEY, "");
        editor.commit();
	}
	
	/**
	 * History entries carry their own time and ext info and are marked FLAG_ON. A failing entry is
	 * skipped with a printed trace, and the other entries are still imported.
	 */
	private static void importHistoryOrderList(Context context){
        SharedPreferences sharePref = context.getSharedPreferences(HISTORY_ORDER_PREF, Context.MODE_PRIVATE);
        String orderList = sharePref.getString(ORDER_LIST_KEY, "");
        Logs.d(TAG, "add history order");
        if(!"".equalsIgnoreCase(orderList)){
            final String decodeOrderList = new String(CodecUtil.decode(orderList));
            JSONArray orders = null;
            try {
                orders = new JSONArray(decodeOrderList);
                Logs.d(TAG, "history order count :" + (orders != null ? orders.length() : 0)+" value:" + (orders == null ? "" : decodeOrderList));
                JSONObject orderJson;
                if(orders != null){
                    for (int i = 0; i < orders.length(); i++){
                        orderJson = orders.getJSONObject(i);
                        
                        try {
                            HistoryOrderDao.insertOrder(context, orderJson.getString("orderId"), orderJson.getString("order_time"), orderJson.getString("ext_info"));
                            HistoryOrderDao.markThirtyMinsOrder(context, orderJson.getString("orderId"), HistoryOrderDao.FLAG_ON);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putString(ORDER_LIST_KEY, "");
        editor.commit();
    }
}
