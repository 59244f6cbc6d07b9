package com.brivovia.payment.sdk.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a phone (operator) order creation (com.9game.phone.order.create); the SMS to send
 * is sms_cmd to sms_port.
 */
public class OperatorOrderResponse extends SignedReply {

    /**
     * Log tag for this reply's debug output.
     */
    private static String Tag = "OperatorOrderResponse";

    private ResponseBody rsp_data;

    public ResponseBody getRsp_data() {
        return rsp_data;
    }

    public static class ResponseBody {
        private String trade_id;
        private String order_time;
        private String order_amt;
        private String sms_port;
        private String sms_cmd;

        public String getTrade_id() {
            return trade_id;
        }

        public String getOrder_time() {
            return order_time;
        }

        public String getOrder_amt() {
            return order_amt;
        }

        public String getSms_port() {
            return sms_port;
        }

        public String getSms_cmd() {
            return sms_cmd;
        }
    }

    /**
     * Parses the reply like WapOrderResponse.parse: a non-ok status returns with only status and
     * the error fields set; an ok reply must pass the RSA check before rsp_data is read.
     */
    public static OperatorOrderResponse parse(String rsp_str) throws JSONException, Exception {
        OperatorOrderResponse ret = new OperatorOrderResponse();
        String result = ret.read(rsp_str, Tag);
        // Null means a non-ok status; rsp_data then stays null.
        if (result == null) {
            return ret;
        }
        // An empty or null rsp_data text throws "Empty Body" here.
        JSONObject body = body(result);

        ResponseBody ret_body = new ResponseBody();
        ret.rsp_data = ret_body;
        // All five fields are required; a missing one throws JSONException and no response is
        // returned.
        ret_body.trade_id = body.getString("trade_id");
        ret_body.order_time = body.getString("order_time");
        ret_body.order_amt = body.getString("order_amt");
        ret_body.sms_port = body.getString("sms_port");
        ret_body.sms_cmd = body.getString("sms_cmd");
        return ret;
    }
}
