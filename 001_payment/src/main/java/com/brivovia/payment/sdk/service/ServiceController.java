package com.brivovia.payment.sdk.service;

import android.content.Context;

import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.handler.GoogleOrderNotifyHandler;
import com.brivovia.payment.sdk.handler.GoogleOrderSyncHandler;
import com.brivovia.payment.sdk.handler.OrderQueryHandler;
import com.brivovia.payment.sdk.handler.RemoteServerOrderSyncHandler;
import com.brivovia.payment.sdk.logupload.LogUploader;

/**
 * Runs the SDK's background work: the query of unsettled orders (every 30 minutes), the sync of
 * the game's answers to the server (every 2 minutes), the log upload, and the sync and notify of
 * Google orders. Each loop ends at its next round once stop has been called.
 */
public class ServiceController {

    public void start(Context context) {
        // Cleared first so loops started after an earlier stop do not end at their first round.
        GlobalConfig.serviceDestroy = false;
        // The history orders the pay pages left unsettled (still unflagged) become thirty-minute
        // orders, which the query loop takes up.
        HistoryOrderDao.markThirtyMinsOrder(context, "", HistoryOrderDao.FLAG_ON);
        // Each handler loop starts with what 0 and runs its first round at once.
        OrderQueryHandler.createOrderQueryHandler(context).sendEmptyMessage(0);
        RemoteServerOrderSyncHandler.createRemoteOrderSyncHandler(context).sendEmptyMessage(0);
        LogUploader.createUploadHandler(context).sendEmptyMessage(0);
        GoogleOrderSyncHandler.startGoogleOrderSync();
        GoogleOrderNotifyHandler.startGoogleOrderNotify();
    }

    public void stop(Context context) {
        // Nothing is cancelled here; pending rounds still run once and end when they see the flag.
        GlobalConfig.serviceDestroy = true;
    }
}
