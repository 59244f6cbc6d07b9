package com.brivovia.payment.sdk.operator;

import android.content.Context;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.sdk.data.dao.HistoryOrderDao;
import com.brivovia.payment.sdk.entity.QueryResponse;
import com.brivovia.payment.sdk.order.OrderQueryApi;

/**
 * Queries one order on the server, stores the order status it answers as the history order's
 * query result (an order older than two days drops out once it has one) and hands the answer on:
 * success gets a QueryResponse whose order is settled ("00" paid, "01" not paid, "99" failed);
 * failure gets the error description, or the QueryResponse when its order status is none of
 * those. Runs on the caller's thread.
 */
public class RemoteOrderQuery {

    public static void queryOrder(Context context, String orderId, String extInfo,
                                  ABSCallBack success, ABSCallBack fail) {
        // The result is a QueryResponse or some other object describing the error.
        Object result = OrderQueryApi.queryOrder(orderId);
        if (result instanceof QueryResponse) {
            QueryResponse response = (QueryResponse) result;
            HistoryOrderDao.updateQueryResult(context, orderId, response.getRsp_data().getOrder_status());
            if (isSettled(response)) {
                success.call(response);
            } else {
                fail.call(response);
            }
        } else {
            // A null result reaches fail as the text "null".
            fail.call(String.valueOf(result));
        }
    }

    public static boolean isSettled(QueryResponse response) {
        // A non-ok reply carries no body and is never settled.
        if (response.getRsp_data() == null) {
            return false;
        }
        String status = response.getRsp_data().getOrder_status();
        // Only these three exact texts settle an order; null or "02" does not.
        return "00".equals(status) || "01".equals(status) || "99".equals(status);
    }
}
