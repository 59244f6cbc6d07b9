package com.brivovia.payment.sdk.entity;

import android.text.TextUtils;

import com.brivovia.payment.lib.logger.Logs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a Google Play order creation (com.9game.gw.order.create).
 */
public class GoogleWalletOrderResponse {

    private static String Tag = "GoogleWalletOrderResponse";

    private String status;
    private String errorCode;
    private ResponseBody rsp_data;

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ResponseBody getRsp_data() {
        return rsp_data;
    }

    public static class ResponseBody {
        private String trade_id;
        private String order_time;
        private String order_amt;

        public String getTrade_id() {
            return trade_id;
        }

        public String getOrder_time() {
            return order_time;
        }

        public String getOrder_amt() {
            return order_amt;
        }
    }

    /**
     * Parses the reply like WapOrderResponse.parse: a non-ok status returns with only status and
     * the error fields set; an ok reply must pass the RSA check before rsp_data is read.
     */
    public static GoogleWalletOrderResponse parse(String rsp_str) throws JSONException, Exception {
        GoogleWalletOrderResponse ret = new GoogleWalletOrderResponse();
        JSONObject json = new JSONObject(rsp_str);

        String ui_status = json.getString("status");
        if (!ui_status.equalsIgnoreCase("ok")) {
            Logs.d(Tag, "Order Server return error. status is not ok." + "msg:" + json.getString("error_msg"));
            ret.status = ui_status;
            ret.errorCode = json.getString("error_code");
            return ret;
        }

        String result = SignedReply.checkedRspData(json, Tag);
        ret.status = ui_status;
        if (TextUtils.isEmpty(result)) {
            throw new Exception("Empty Body");
        }
        JSONObject body = new JSONObject(result);

        ResponseBody ret_body = new ResponseBody();
        ret.rsp_data = ret_body;
        ret_body.trade_id = body.getString("trade_id");
        ret_body.order_time = body.getString("order_time");
        ret_body.order_amt = body.getString("order_amt");
        return ret;
    }
}
