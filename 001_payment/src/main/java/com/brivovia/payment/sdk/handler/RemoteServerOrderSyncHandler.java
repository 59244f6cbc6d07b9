/*
 * Builds an Android Handler that reports the CP response of notified history orders to the remote
 * server every two minutes on a background thread. Before the Handler is made, synced orders are
 * deleted and sync orders saved in shared preferences are imported. When the network is available,
 * each run takes the orders from getCpNotifiedOrders, turns each stored cpResp into a status with
 * NotifyStatus.stringToValue and sends it through OrderSyncApi. An order is marked server-synced
 * when that call returns true. After a destroyed service is seen, messages of that kind are
 * removed and the cycle stops.
 */
package com.brivovia.payment.sdk.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.lib.util.NetworkUtil;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.sdk.data.dao.HistoryOrder;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.entity.NotifyStatus;
import com.brivovia.payment.sdk.operator.HistoryRecordImportOperator;
import com.brivovia.payment.sdk.order.OrderSyncApi;

import java.util.ArrayList;

/**
 * Remote server list order sync handler
 *
 */
public class RemoteServerOrderSyncHandler {

    private static String TAG = "RemoteServerOrderSyncHandler";
    /**
     * 120000 ms is two minutes; the log line divides by 60000 and prints 2.
     */
    private static int SYNC_INTERVAL_MS = 120000;
    
    /**
     * create orders handler
     */
    public static Handler createRemoteOrderSyncHandler(Context context){
        //防止handler创建时历史订单未导入
        HistoryOrderDao.deleteSyncedOrders();
        HistoryRecordImportOperator.importSyncOrders(context);        
        
        return new Handler(){
            @Override
            public void handleMessage(final Message msg){
            	// msg.what is not checked, so any message starts a run; the reschedule below
            	// always posts 0.
            	Logs.d(TAG, "sync order to service handeler" + msg.what);
        		if(IShareVarsOperater.isServiceDestroy()){
        			removeMessages(msg.what);
        		}else{
                    AsyncExecutor.execute(new Runnable(){
                        @Override
                            public void run(){
                                try {
                                    // Without a network nothing is sent, but the run still
                                    // reschedules.
                                    if(NetworkUtil.isNetworkAvailable(IShareVarsOperater.getGlobalContext())){
                                        ArrayList<HistoryOrder> histOrders = HistoryOrderDao.getCpNotifiedOrders(IShareVarsOperater.getGlobalContext());
                                        if(histOrders.size()>0){
                                            int count = histOrders.size();
                                            for (int i = 0; i < count; i++) {
                                                HistoryOrder order = histOrders.get(i);
                                                String orderId = order.tradeId;
                                                Logs.d(TAG, "sync order in " + (SYNC_INTERVAL_MS/(1000 * 60)) + " minutes:" + orderId);
                                                // A false result leaves the order unmarked, so the
                                                // next run picks it up again. An exception ends the
                                                // rest of this run, because the try covers the whole
                                                // loop.
                                                if (OrderSyncApi.syncOrderStatus(orderId, NotifyStatus.stringToValue(order.cpResp))) {
                                                    //now order sync to remote service succ, so we mark it in db
                                                    HistoryOrderDao.markServerSynced(IShareVarsOperater.getGlobalContext(), orderId);
                                                }
                                            }
                                        }else{
                                        	Logs.d(TAG, "no orders need to sync to remote service");
                                        }
                                    }
                                } catch (Exception e) {
                                    Logs.e(TAG, "syncServiceOrderHandler comeout of exception：" + (e.getMessage() == null ? "" : e.getMessage()));
                                }
                                // Outside the try, so a failed run still schedules the next one
                                // two minutes after it ends.
                                sendEmptyMessageDelayed(0, SYNC_INTERVAL_MS);
                            }
                    });
        		}
            }
        };
    }
}
