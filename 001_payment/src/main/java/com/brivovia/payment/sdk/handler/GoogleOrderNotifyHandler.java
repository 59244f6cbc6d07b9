/*
 * Runs one background loop that keeps handing stored Google orders to CpNotifier for as long as
 * GoogleOrderDao.getQueriedOrders returns any. startGoogleOrderNotify starts the loop only while
 * the service is alive and no loop is active. Each pass parses every order's extInfo as JSON for
 * CpNotifier, then waits ten seconds and reads the list again. The loop stops on an empty list or
 * a destroyed service, then clears running so a later call can start a new loop.
 */
package com.brivovia.payment.sdk.handler;

import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.sdk.data.dao.GoogleOrder;
import com.brivovia.payment.sdk.data.dao.GoogleOrderDao;
import com.brivovia.payment.sdk.notify.CpNotifier;

import java.util.ArrayList;

import org.json.JSONObject;

public class GoogleOrderNotifyHandler {
    private static String TAG = "GoogleOrderNotifyHandler";
    /**
     * 10000 ms, so one pass every ten seconds.
     */
    private static int NOTIFY_INTERVAL_MS = 10000;
    private static volatile boolean running = false;

    /**
     * 没有被通知给CP的订单,不停发送给CP，直到所有订单都通知
     */
    public static synchronized void startGoogleOrderNotify() {
        // running is checked and set under the class lock, so one loop runs at a time.
        if(!IShareVarsOperater.isServiceDestroy() && !running){
            running = true;
            AsyncExecutor.execute(new Runnable(){
                @Override
                public void run(){
                    // Orders leave the loop only when the DAO stops returning them; nothing here
                    // removes them, so any order still returned is sent again on every pass.
                    ArrayList<GoogleOrder> queriedOrders = GoogleOrderDao.getQueriedOrders(GlobalConfig.appContext);
                    while(queriedOrders.size()>0 && !IShareVarsOperater.isServiceDestroy()){
                        for (int i = 0; i < queriedOrders.size(); i ++) {
                            GoogleOrder info = queriedOrders.get(i);
                            try {
                                JSONObject orderInfo = new JSONObject(info.extInfo);
                                CpNotifier.notifyCpFromOrder(GlobalConfig.appContext, orderInfo);
                            } catch (Exception e) {
                                // A bad extInfo or a failed notify is logged, and the pass moves
                                // on to the next order.
                                Logs.e(TAG, "Order:" + info.tradeId + " Notify Google Order To CP Fail Cause By:" + e.getMessage());
                            }
                        }
                        try {
                            Thread.sleep(NOTIFY_INTERVAL_MS);
                            queriedOrders = GoogleOrderDao.getQueriedOrders(GlobalConfig.appContext);
                        } catch (InterruptedException e) {
                            // After an interrupted sleep the list is not re-read, so the same
                            // orders are sent again at once.
                            e.printStackTrace();
                        }
                    }
                    running = false;
                }
            });
        }        
    }
    
}
