package com.brivovia.payment.sdk.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to an order query (com.9game.order.query). order_status: "00" paid, "01" unpaid or
 * failed, "99" error.
 */
public class QueryResponse extends SignedReply {

    /**
     * Log tag for this reply's debug output.
     */
    private static String Tag = "QueryResponse";

    private ResponseBody rsp_data;

    public ResponseBody getRsp_data() {
        return rsp_data;
    }

    /**
     * Every field keeps the text as sent; order_amt and rate are not parsed as numbers.
     */
    public static class ResponseBody {
        private String trade_id;
        /** The game's own order id (cp_order_id). */
        private String order_id;
        private String prd_id;
        private String prd_name;
        private String prd_type;
        private String currency_id;
        private String pay_type;
        private String order_amt;
        private String rate;
        private String order_status;
        private String finish_time;
        private String ext_info;
        private String attach_info;

        public String getTrade_id() {
            return trade_id;
        }

        public String getOrder_id() {
            return order_id;
        }

        public String getPrd_id() {
            return prd_id;
        }

        public String getPrd_name() {
            return prd_name;
        }

        public String getPrd_type() {
            return prd_type;
        }

        public String getCurrency_id() {
            return currency_id;
        }

        public String getPay_type() {
            return pay_type;
        }

        public String getOrder_amt() {
            return order_amt;
        }

        public String getRate() {
            return rate;
        }

        public String getOrder_status() {
            return order_status;
        }

        public String getFinish_time() {
            return finish_time;
        }

        /** Null when the reply carries none. */
        public String getExt_info() {
            return ext_info;
        }

        /** The history query copies the locally stored ext_info in before notifying the game. */
        public void setExt_info(String ext_info) {
            this.ext_info = ext_info;
        }

        /** Null when the reply carries none. */
        public String getAttach_info() {
            return attach_info;
        }
    }

    /**
     * Parses the reply like WapOrderResponse.parse: a non-ok status returns with only status and
     * the error fields set; an ok reply must pass the RSA check before rsp_data is read.
     * ext_info and attach_info are optional, every other body field is required.
     */
    public static QueryResponse parse(String rsp_str) throws JSONException, Exception {
        QueryResponse ret = new QueryResponse();
        String result = ret.read(rsp_str, Tag);
        // A non-ok status leaves rsp_data null, so callers must check getRsp_data() before reading
        // it, as RemoteOrderQuery.isSettled does.
        if (result == null) {
            return ret;
        }
        JSONObject body = body(result);

        ResponseBody ret_body = new ResponseBody();
        // The body is attached before its fields are read. If a required field is missing, the
        // exception ends parse and no response is returned.
        ret.rsp_data = ret_body;
        // Each getString here throws JSONException when its key is absent.
        ret_body.trade_id = body.getString("trade_id");
        ret_body.order_id = body.getString("order_id");
        ret_body.prd_id = body.getString("prd_id");
        ret_body.prd_name = body.getString("prd_name");
        ret_body.prd_type = body.getString("prd_type");
        ret_body.currency_id = body.getString("currency_id");
        ret_body.pay_type = body.getString("pay_type");
        ret_body.order_amt = body.getString("order_amt");
        ret_body.rate = body.getString("rate");
        ret_body.order_status = body.getString("order_status");
        ret_body.finish_time = body.getString("finish_time");
        // isNull is true for a missing key and for JSON null, so both come out as null rather than
        // the text "null".
        ret_body.ext_info = body.isNull("ext_info") ? null : body.getString("ext_info");
        ret_body.attach_info = body.isNull("attach_info") ? null : body.getString("attach_info");
        return ret;
    }
}
