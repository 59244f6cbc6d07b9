/*
 * Builds an Android Handler that queries the remote status of due history orders on a background
 * thread and repeats thirty minutes after each run. Before the Handler is made, history orders
 * saved in shared preferences are imported into HistoryOrderDao. Each run passes every order from
 * fetchDueOrders to RemoteOrderQuery.queryOrder with two callbacks. The success callback marks the
 * order FLAG_ON, puts the stored extInfo back on the response and hands the response to
 * CpNotifier. The failure callback only logs an event. Once the service is destroyed, pending
 * message 0 is removed and no new run is scheduled.
 */
package com.brivovia.payment.sdk.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.sdk.data.dao.HistoryOrder;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.entity.QueryResponse;
import com.brivovia.payment.sdk.notify.CpNotifier;
import com.brivovia.payment.sdk.operator.HistoryRecordImportOperator;
import com.brivovia.payment.sdk.operator.RemoteOrderQuery;

import java.util.ArrayList;

public class OrderQueryHandler {
    private static String TAG = "OrderQueryHandler";
    /**
     * 1800000 ms is thirty minutes; the log line divides by 60000 and prints 30.
     */
    private static int QUERY_INTERVAL_MS = 1800000;
    
    public static Handler createOrderQueryHandler(Context context) {
        //防止OrderQueryHandler创建时历史订单未导入
        HistoryRecordImportOperator.importHistoryOrders(context);
        // The no-argument Handler constructor binds to the calling thread's Looper, so this method
        // must be called on a thread that has one.
        return new Handler() {
            @Override
            public void handleMessage(final Message msg) {  
                // Only message 0 is handled; the cycle starts when a caller sends it.
                if(msg.what == 0) {
                    if(IShareVarsOperater.isServiceDestroy()){
                        // Removing the pending message without posting another ends the cycle.
                        removeMessages(msg.what);
                    }else{
                        AsyncExecutor.execute(new Runnable(){
                            @Override
                            public void run(){
                                Logs.d(TAG, "service handeler" + msg.what);
                                try {
                                    // Every exception from the fetch or the loop is swallowed, so
                                    // control still reaches the reschedule below and the cycle
                                    // goes on.
                                    ArrayList<HistoryOrder> histOrders = HistoryOrderDao.fetchDueOrders(IShareVarsOperater.getGlobalContext());
                                    if(histOrders.size()>0){
                                        int count = histOrders.size();
                                        for (int i = 0; i < count; i++) {
                                            final HistoryOrder order = histOrders.get(i);
                                            // order and orderId are final so both callbacks can
                                            // use them for this order.
                                            final String orderId = order.tradeId;
                                            Logs.d(TAG, "order in " + (QUERY_INTERVAL_MS / (1000 * 60)) + " minutes:" + orderId);
                                            RemoteOrderQuery.queryOrder(IShareVarsOperater.getGlobalContext(), orderId, order.extInfo, new ABSCallBack(){
                                                @Override
                                                public void call(Object... params){
                                                    QueryResponse response = (QueryResponse)params[0];
                                                    // The order is marked before the CP is notified, and
                                                    // the response's ext_info is replaced with the
                                                    // stored extInfo.
                                                    HistoryOrderDao.markThirtyMinsOrder(IShareVarsOperater.getGlobalContext(), orderId, HistoryOrderDao.FLAG_ON);
                                                    response.getRsp_data().setExt_info(order.extInfo);
                                                    try {
														Logs.event(TAG, "Order Query", "oid=" + orderId + "&qt=x&rs=Succ&desc=From 30m History");
													} catch (Exception e) {
														e.printStackTrace();
													}
                                                    CpNotifier.notifyCpFromQuery(IShareVarsOperater.getGlobalContext(), response);
                                                }
                                            }, new ABSCallBack(){
                                                @Override
                                                public void call(Object... params){
                                                    // A first parameter that is not a QueryResponse is
                                                    // logged as the error text. Otherwise the order
                                                    // status is read from the response, or "Unknown"
                                                    // when rsp_data is null.
                                                    if(params.length > 0 && !(params[0] instanceof QueryResponse)) {
                                                    	Logs.event(TAG, "Order Query", "oid=" + orderId + "&qt=x&rs=Fail&desc=" + params[0].toString());
                                                    } else {
                                                        QueryResponse response = (QueryResponse)params[0];
                                                        Logs.event(TAG, "Order Query", "oid=" + orderId + "&qt=x&rs=Succ&desc=Order Status Error[Order Status:" + (response.getRsp_data() != null ? response.getRsp_data().getOrder_status() : "Unknown") + "]");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {}
                                                                            
                                // The next message is posted to the handler's own looper thirty
                                // minutes after this run ends, not after it started.
                                sendEmptyMessageDelayed(0, QUERY_INTERVAL_MS);
                            }
                        });
                    }
                }
            }
        };
    }
}
