/*
 * Reports the gateway result of stored Google orders to the server from one background loop.
 * startGoogleOrderSync first deletes synced orders and imports Google order lists saved in shared
 * preferences, then starts a worker. The worker fetches pending orders and sends each one through
 * GoogleOrderSync with NotifyStatus.SUCCESSFUL, marking an order server-synced only when that call
 * returns true. It sleeps ten seconds between passes and stops when no pending orders remain or
 * the service is destroyed, then clears running.
 */
package com.brivovia.payment.sdk.handler;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.lib.util.NetworkUtil;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.sdk.data.dao.GoogleOrder;
import com.brivovia.payment.sdk.data.dao.GoogleOrderDao;
import com.brivovia.payment.sdk.entity.NotifyStatus;
import com.brivovia.payment.sdk.operator.HistoryRecordImportOperator;
import com.brivovia.payment.sdk.order.GoogleOrderSync;

import java.util.ArrayList;

import org.json.JSONObject;

public class GoogleOrderSyncHandler {
	private static final String TAG = "GoogleOrderSyncHandler";
	private static int INTERVAL_MS = 10000;
	/**
	 * Set under the class lock but cleared by the worker thread, so volatile makes the reset
	 * visible to the next caller.
	 */
	private static volatile boolean running = false;
	
	public static synchronized void startGoogleOrderSync(){
		if(!IShareVarsOperater.isServiceDestroy() && !running){
			running = true;
			// The cleanup and import run on the caller's thread before the worker starts, so the
			// first getPendingOrders already sees imported orders.
			GoogleOrderDao.deleteSyncedOrders();
			HistoryRecordImportOperator.importGoogleOrders(IShareVarsOperater.getGlobalContext());
			AsyncExecutor.execute(new Runnable(){
				@Override
				public void run(){
					ArrayList<GoogleOrder> pendingOrders = GoogleOrderDao.getPendingOrders(IShareVarsOperater.getGlobalContext());
					while(pendingOrders.size()>0 && !IShareVarsOperater.isServiceDestroy()){
						syncGoogleOrders(pendingOrders);
						try {
							Thread.sleep(INTERVAL_MS);
							pendingOrders = GoogleOrderDao.getPendingOrders(IShareVarsOperater.getGlobalContext());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					running = false;
				}
			});
		}
	}
	
	/**
	 * Without a network the whole pass is skipped, and the orders stay pending until the next pass
	 * after the sleep.
	 */
	private static void syncGoogleOrders(ArrayList<GoogleOrder> orders){
	    try {
            if(NetworkUtil.isNetworkAvailable(IShareVarsOperater.getGlobalContext())){
                for(int i = 0; i<orders.size(); i++){
                    GoogleOrder order = orders.get(i);
                    String orderId = order.tradeId;
                    Logs.d(TAG, "order in google:"+orderId);
                    try {
                            JSONObject reqData = new JSONObject();
                            // Each value is appended to "", so a null field is sent as the text
                            // "null".
                            reqData.put("trade_id", "" + order.tradeId);
                            reqData.put("gw_result", "" + order.gwResult);
                            reqData.put("gw_order_id", "" + order.gwOrderId);
                            // A false result or an exception leaves the order unmarked, so it is
                            // sent again on the next pass.
                            if(GoogleOrderSync.syncOrderStatus(orderId, reqData, NotifyStatus.SUCCESSFUL)){
                                GoogleOrderDao.markServerSynced(IShareVarsOperater.getGlobalContext(), orderId);
                            }
                    } catch (Exception e) {
                        // The catch is per order, so one failing order does not stop the others in
                        // the pass.
                        e.printStackTrace();
                        Logs.e(TAG, "Can't Sync Google Order:"+ orderId + " To Server By " + (e.getMessage() == null ? "" : e.getMessage()));
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }	    
	}
}
