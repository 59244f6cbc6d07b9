package com.brivovia.payment.sdk.handler;

import android.os.Looper;

import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.sdk.result.handler.PayResultObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Queries the orders the processing page put into ShareVars.retryNotifies: each at once and,
 * while its result is not settled, again every RETRY_INTERVAL_MS up to MAX_QUERIES times. A
 * settled result goes to the game through CpNotifier (PayResultNotifier$1$1).
 */
public class PayResultNotifier implements PayResultObserver {

    static final int MAX_QUERIES = 4;
    static final long RETRY_INTERVAL_MS = 10000;

    @Override
    public void queryNow() {
        // The query handlers belong to the main thread; a call from a worker moves there. (A
        // method reference, since an anonymous class here would take the name PayResultNotifier$1.)
        if (Looper.myLooper() != Looper.getMainLooper()) {
            GlobalConfig.mainHandler.post(this::queryNow);
            return;
        }
        synchronized (ShareVars.retryNotifies) {
            for (HashMap<String, JSONObject> entry : ShareVars.retryNotifies) {
                String tradeId = entry.keySet().iterator().next();
                JSONObject order = entry.get(tradeId);
                // An order already being queried keeps its own schedule.
                if (order.optBoolean("isQuery")) {
                    continue;
                }
                try {
                    order.put("isQuery", true);
                } catch (JSONException e) {
                    continue;
                }
                new PayResultNotifier$1(this, order, GlobalConfig.appContext, tradeId, entry)
                        .sendEmptyMessage(0);
            }
        }
    }
}
