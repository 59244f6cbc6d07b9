package com.brivovia.payment.sdk.handler;

import android.os.Handler;
import android.os.Message;

import com.brivovia.payment.sdk.entity.QueryResponse;
import com.brivovia.payment.sdk.notify.CpNotifier;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.sdk.operator.RemoteOrderQuery;
import com.brivovia.payment.sdk.order.OrderQueryApi;

/**
 * One query of a waiting order, off the UI thread. A settled result that the game took is the
 * end; otherwise the next query (message what = queries made so far) is posted back to the
 * handler, and after the last one the game is told that the payment did not go through.
 */
class PayResultNotifier$1$1 implements Runnable {

    private final PayResultNotifier$1 outer;
    private final Message next;
    private final Handler handler;

    PayResultNotifier$1$1(PayResultNotifier$1 outer, Message next, Handler handler) {
        this.outer = outer;
        this.next = next;
        this.handler = handler;
    }

    @Override
    public void run() {
        Object result = OrderQueryApi.queryOrder(outer.text);
        if (result instanceof QueryResponse && RemoteOrderQuery.isSettled((QueryResponse) result)) {
            QueryResponse response = (QueryResponse) result;
            response.getRsp_data().setExt_info(outer.jsonObject.optString("ext_info"));
            if (CpNotifier.notifyCpFromQuery(outer.context, response)) {
                ShareVars.retryNotifies.remove(outer.map);
                return;
            }
        }
        if (next.what < PayResultNotifier.MAX_QUERIES) {
            handler.sendMessageDelayed(next, PayResultNotifier.RETRY_INTERVAL_MS);
        } else {
            ShareVars.retryNotifies.remove(outer.map);
            ShareVars.notifyOrderFailure(outer.text);
        }
    }
}
