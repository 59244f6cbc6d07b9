package com.brivovia.payment.sdk.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.sdk.entity.QueryResponse;
import com.brivovia.payment.sdk.notify.CpNotifier;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.sdk.operator.RemoteOrderQuery;
import com.brivovia.payment.sdk.order.OrderQueryApi;
import com.brivovia.payment.sdk.result.handler.PayResultObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Queries the orders the processing page put into ShareVars.retryNotifies: each at once and,
 * while its result is not settled, again every RETRY_INTERVAL_MS up to MAX_QUERIES times. A
 * settled result goes to the game through CpNotifier (QueryTask).
 */
public class PayResultNotifier implements PayResultObserver {

    /**
     * Four queries in all, each about 10 s after the previous one ends: roughly at 0, 10, 20 and
     * 30 s. After the fourth unsettled answer the order counts as failed.
     */
    static final int MAX_QUERIES = 4;
    static final long RETRY_INTERVAL_MS = 10000;

    @Override
    public void queryNow() {
        // The query handlers belong to the main thread; a call from a worker moves there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The no-argument Handler binds to the current thread's looper, so QueryHandler must
            // be created here on the main thread.
            GlobalConfig.mainHandler.post(this::queryNow);
            return;
        }
        // The lock covers the walk over the shared list.
        synchronized (ShareVars.retryNotifies) {
            for (HashMap<String, JSONObject> entry : ShareVars.retryNotifies) {
                // Each entry is a one-key map from trade id to its order.
                String tradeId = entry.keySet().iterator().next();
                JSONObject order = entry.get(tradeId);
                // An order already being queried keeps its own schedule.
                if (order.optBoolean("isQuery")) {
                    continue;
                }
                try {
                    // The flag is set before the first query, so a second queryNow skips this
                    // order. It is never cleared, because the entry is removed when its schedule
                    // ends.
                    order.put("isQuery", true);
                } catch (JSONException e) {
                    // An order whose flag cannot be set is left for a later call.
                    continue;
                }
                new QueryHandler(order, GlobalConfig.appContext, tradeId, entry).sendEmptyMessage(0);
            }
        }
    }

    /**
     * One handler per order. It carries the entry so the task can drop it from the list.
     */
    private static class QueryHandler extends Handler {
        QueryHandler(JSONObject order, Context context, String tradeId, HashMap entry) {
            this.order = order;
            this.context = context;
            this.tradeId = tradeId;
            this.entry = entry;
        }

        @Override
        public void handleMessage(Message message) {
            final Message next = new Message();
            // The incoming what is never reused; the follow-up message carries it plus one, so each
            // pass counts one step further.
            next.what = message.what + 1;
            // The work runs off the handler thread through AsyncExecutor; the task posts the next
            // query back to this handler.
            AsyncExecutor.execute(new QueryTask(this, next));
        }

        final JSONObject order;
        final Context context;
        final String tradeId;
        final HashMap entry;
    }

    /**
     * One query of a waiting order, off the UI thread. A settled result that the game took is the
     * end; otherwise the next query (message what = queries made so far) is posted back to the
     * handler, and after the last one the game is told that the payment did not go through.
     */
    private static class QueryTask implements Runnable {

        private final QueryHandler outer;
        private final Message next;

        QueryTask(QueryHandler outer, Message next) {
            this.outer = outer;
            this.next = next;
        }

        @Override
        public void run() {
            Object result = OrderQueryApi.queryOrder(outer.tradeId);
            // Anything other than a QueryResponse counts as an unsettled try.
            if (result instanceof QueryResponse && RemoteOrderQuery.isSettled((QueryResponse) result)) {
                QueryResponse response = (QueryResponse) result;
                // The stored ext_info replaces whatever the reply held; optString gives "" when
                // the order has none.
                response.getRsp_data().setExt_info(outer.order.optString("ext_info"));
                // If the game does not take the result, the order is queried again like an
                // unsettled one.
                if (CpNotifier.notifyCpFromQuery(outer.context, response)) {
                    ShareVars.retryNotifies.remove(outer.entry);
                    return;
                }
            }
            // next.what is the number of queries made so far, e.g. 1 after the first. It is sent
            // with that value, and the handler adds one for the next pass.
            if (next.what < MAX_QUERIES) {
                outer.sendMessageDelayed(next, RETRY_INTERVAL_MS);
            } else {
                ShareVars.retryNotifies.remove(outer.entry);
                // The game learns of the failure only after the last query.
                ShareVars.notifyOrderFailure(outer.tradeId);
            }
        }
    }
}
