/*
 * Stores in-app orders in t_GoogleOrder, keyed by tradeId, and moves each row forward by setting
 * flag columns. saveOrder inserts the row. updateOrderCreated sets isOrderCreate and starts the
 * sync handler. markServerSynced sets isServerSync, and deleteSyncedOrders then removes those
 * rows. updateQueryResult sets isQuery and starts the notify handler, and markCpNotified sets
 * isCPNotify. Text fields are written through NativeApi.encode and then URL-encoded, the two
 * readers undo both steps, and every method uses the shared ORDER_DB handle from DatabaseManager.
 */
package com.brivovia.payment.sdk.data.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brivovia.payment.lib.database.DatabaseManager;
import com.brivovia.payment.sdk.NativeApi;
import com.brivovia.payment.sdk.handler.GoogleOrderNotifyHandler;
import com.brivovia.payment.sdk.handler.GoogleOrderSyncHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GoogleOrderDao {

	/**
	 * 获取已在Google创建但尚未同步到服务器的订单
	 * @param ctx
	 * @return
	 */
	public static ArrayList<GoogleOrder> getPendingOrders(Context ctx) {
		
		// Returns rows already created (isOrderCreate = 1) that have not been synced (isServerSync
		// = 0); an empty table gives an empty list.
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
		
		String sql = "select googleOrderId,tradeId,gw_order_id,gw_result,extInfo from t_GoogleOrder where isOrderCreate = 1 and isServerSync = 0"; 
		
		Cursor cursor = db.rawQuery(sql, null);  
		
		ArrayList<GoogleOrder> orders = new ArrayList<GoogleOrder>();

		while (cursor.moveToNext()) {
			GoogleOrder order = new GoogleOrder();
			order.googleOrderId = cursor.getInt(cursor.getColumnIndex("googleOrderId"));
			order.tradeId = cursor.getString(cursor.getColumnIndex("tradeId"));
			
			// One try covers all three decodes, so a failure on one field leaves that field in its
			// stored, encoded text and the later fields unset (null); the order is still added to
			// the list.
			try {
				order.gwOrderId = cursor.getString(cursor.getColumnIndex("gw_order_id"));
				if(!TextUtils.isEmpty(order.gwOrderId)) {
					// Undoes the write steps in reverse order: URL-decode first, then
					// NativeApi.decode on the UTF-8 bytes.
					byte[] decodeSrc = NativeApi.decode(URLDecoder.decode(order.gwOrderId, "UTF-8").getBytes("UTF-8"));
					order.gwOrderId = new String(decodeSrc, "UTF-8");
				}
				
				order.gwResult = cursor.getString(cursor.getColumnIndex("gw_result"));
				if(!TextUtils.isEmpty(order.gwResult)) {
					byte[] decodeSrc = NativeApi.decode(URLDecoder.decode(order.gwResult, "UTF-8").getBytes("UTF-8"));
					order.gwResult = new String(decodeSrc, "UTF-8");
				}
				
				order.extInfo = cursor.getString(cursor.getColumnIndex("extInfo"));
				if(!TextUtils.isEmpty(order.extInfo)) {
					byte[] decodeSrc = NativeApi.decode(URLDecoder.decode(order.extInfo, "UTF-8").getBytes("UTF-8"));
					order.extInfo = new String(decodeSrc, "UTF-8");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			orders.add(order);
		}
		cursor.close();
		
		return orders;
	}
	
	
	/**
	 * 删除所有标示为已经同步的订单
	 */
	public static void deleteSyncedOrders() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
		// Deletes every synced row, whatever its other flags are.
		db.execSQL("delete from t_GoogleOrder where isServerSync = 1;");
	}
	
	
	/**
	 * 标示指定订单已经通知到CP
	 * @param ctx
	 * @param tradeId
	 */
	public static void markCpNotified(Context ctx, String tradeId) {
		
		String sql = "update t_GoogleOrder set isCPNotify = 1 where tradeId = ?;";
		
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
		// Updates every row with this tradeId; an unknown tradeId changes nothing.
		db.execSQL(sql, new Object[] { tradeId });
	}
	
	/**
	 * 保存支付信息
	 * @param ctx
	 * @param tradeId
	 * @param extInfo
	 */
	public static void saveOrder(Context ctx, String tradeId, String extInfo) {
		
		try {
			
			// Null or empty extInfo is stored unchanged.
			if(!TextUtils.isEmpty(extInfo)) {
				byte[] encodeSrc = NativeApi.encode(extInfo.getBytes("UTF-8"));
				// If encode returns null, the plain extInfo is stored, and the readers will then
				// try to decode it like encoded text.
				if (encodeSrc != null) {
					extInfo = new String(encodeSrc, "UTF-8");
					extInfo = URLEncoder.encode(extInfo, "UTF-8");
					// The 500-character cap applies after URL-encoding, so it counts escaped
					// characters; a 620-character encoded value keeps its first 500.
					if(extInfo.length() > 500) extInfo = extInfo.substring(0, 500);
				}
			}
			
			String sql = "insert into t_GoogleOrder (tradeId,extInfo) values (?,?);";			
			
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);

			// Only tradeId and extInfo are set, so the flag columns take whatever defaults the
			// table defines.
			db.execSQL(sql, new Object[] { tradeId, extInfo });
			
		} catch (Throwable e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新GoogleOrder订单状态，标示订单已经在Google创建
	 * @param ctx
	 * @param tradeId
	 * @param gw_order_id
	 * @param gw_result
	 */
	public static void updateOrderCreated(Context ctx, String tradeId, String gw_order_id, String gw_result) {
		
		try {
			
			// Same encode-then-URL-encode steps as saveOrder, but with no length cap.
			if(!TextUtils.isEmpty(gw_order_id)) {
				byte[] encodeSrc = NativeApi.encode(gw_order_id.getBytes("UTF-8"));
				gw_order_id = new String(encodeSrc, "UTF-8");
				gw_order_id = URLEncoder.encode(gw_order_id, "UTF-8");
			}
			
			if(!TextUtils.isEmpty(gw_result)) {
				byte[] encodeSrc = NativeApi.encode(gw_result.getBytes("UTF-8"));
				gw_result = new String(encodeSrc, "UTF-8");
				gw_result = URLEncoder.encode(gw_result, "UTF-8");
			}
			
			String sql = "update t_GoogleOrder set gw_order_id = ?,gw_result = ?,isOrderCreate = 1 where tradeId = ?;";			
			
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);

			// Any exception in encoding or in this update skips both the write and the start of
			// the sync handler, because both sit in the same try.
			db.execSQL(sql, new Object[] { gw_order_id, gw_result, tradeId });
			
			//启动Google订单同步
			GoogleOrderSyncHandler.startGoogleOrderSync();
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取已经查询到订单状态的订单列表
	 * @param ctx
	 * @return
	 */
	public static ArrayList<GoogleOrder> getQueriedOrders(Context ctx) {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
		
		// Selects rows with a query result (isQuery = 1) that the CP has not yet been told about
		// (isCPNotify = 0), and also reads queryResp.
		String sql = "select googleOrderId,tradeId,gw_order_id,gw_result,extInfo,queryResp from t_GoogleOrder where isQuery = 1 and isCPNotify = 0"; 
		
		Cursor cursor = db.rawQuery(sql, null);  
		
		ArrayList<GoogleOrder> orders = new ArrayList<GoogleOrder>();

		while (cursor.moveToNext()) {
			GoogleOrder order = new GoogleOrder();
			order.googleOrderId = cursor.getInt(cursor.getColumnIndex("googleOrderId"));
			order.tradeId = cursor.getString(cursor.getColumnIndex("tradeId"));
			
			try {
				order.gwOrderId = cursor.getString(cursor.getColumnIndex("gw_order_id"));
				if(!TextUtils.isEmpty(order.gwOrderId)) {
					byte[] decodeSrc = NativeApi.decode(URLDecoder.decode(order.gwOrderId, "UTF-8").getBytes("UTF-8"));
					order.gwOrderId = new String(decodeSrc, "UTF-8");
				}
				
				order.gwResult = cursor.getString(cursor.getColumnIndex("gw_result"));
				if(!TextUtils.isEmpty(order.gwResult)) {
					byte[] decodeSrc = NativeApi.decode(URLDecoder.decode(order.gwResult, "UTF-8").getBytes("UTF-8"));
					order.gwResult = new String(decodeSrc, "UTF-8");
				}
				
				order.extInfo = cursor.getString(cursor.getColumnIndex("extInfo"));
				if(!TextUtils.isEmpty(order.extInfo)) {
					byte[] decodeSrc = NativeApi.decode(URLDecoder.decode(order.extInfo, "UTF-8").getBytes("UTF-8"));
					order.extInfo = new String(decodeSrc, "UTF-8");
				}
				
				// queryResp is decoded last, so a failure in any earlier field leaves it unset
				// (null).
				order.queryResp = cursor.getString(cursor.getColumnIndex("queryResp"));
				if(!TextUtils.isEmpty(order.queryResp)) {
					byte[] decodeSrc = NativeApi.decode(URLDecoder.decode(order.queryResp, "UTF-8").getBytes("UTF-8"));
					order.queryResp = new String(decodeSrc, "UTF-8");
				}
				
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			orders.add(order);
		}
		cursor.close();
		
		return orders;
	}
	
	
	/**
	 * 标示指定订单已经同步到服务器
	 * @param ctx
	 * @param tradeId
	 */
	public static void markServerSynced(Context ctx, String tradeId) {
		String sql = "update t_GoogleOrder set isServerSync = 1 where tradeId = ?;";
		
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
		// Rows marked here are the ones deleteSyncedOrders later removes.
		db.execSQL(sql, new Object[] { tradeId });
	}
	
	
	/**
	 * 更新订单状态
	 * @param ctx
	 * @param tradeId
	 * @param queryResp
	 */
	public static void updateQueryResult(Context ctx, String tradeId, String queryResp) {
		
		try {
			
			// Null or empty queryResp is written as is, and isQuery is still set to 1.
			if(!TextUtils.isEmpty(queryResp)) {
				byte[] encodeSrc = NativeApi.encode(queryResp.getBytes("UTF-8"));
				queryResp = new String(encodeSrc, "UTF-8");
				queryResp = URLEncoder.encode(queryResp, "UTF-8");
			}
			
			String sql = "update t_GoogleOrder set "
					+ "isQuery = 1, queryResp = ?" + " where tradeId = ?;";
			
			SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
			
			// The notify handler starts only if this write succeeds, so getQueriedOrders can pick
			// up the row.
			db.execSQL(sql, new Object[] { queryResp, tradeId });
			
			//启动订单通知
			GoogleOrderNotifyHandler.startGoogleOrderNotify();
			
		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}
}
