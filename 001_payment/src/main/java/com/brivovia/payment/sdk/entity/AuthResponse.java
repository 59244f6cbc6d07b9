package com.brivovia.payment.sdk.entity;

import android.text.TextUtils;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.sdk.order.GpRulesController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to the authorisation (com.9game.pay.auth): the product catalogue and the pay-method
 * rules. AuthClient drops the parse result, so parse itself stores it for the SDK in
 * ShareVars.authResponse and ShareVars.products, and hands the Google Play rules' minimums
 * (min_run_count, min_install_days) to GpRulesController once per process.
 */
public class AuthResponse {

    private static String Tag = "AuthResponse";

    private ResponseBody rsp_data;

    public ResponseBody getRsp_data() {
        return rsp_data;
    }

    public static class ResponseBody {
        private List<PayType> pay_type_info;
        private String[] sorted_pay_methods;
        private int pay_method_show_type;

        public List<PayType> getPay_type_info() {
            return pay_type_info;
        }

        /** Pay-method names in the order they are offered. */
        public String[] getSortedPayMethods() {
            return sorted_pay_methods;
        }

        /** Ordinal of sdk.order.PayMethodShowType. */
        public int getPayMethodShowType() {
            return pay_method_show_type;
        }

        /** One entry of pay_type_info: the amount rules keyed by pay-method name. */
        public static class PayType {
            private Map<String, TypeRule> type_rule;

            public Map<String, TypeRule> getType_rule() {
                return type_rule;
            }
        }

        /** Amount rules of one pay method; an amount "0" in amt_list allows any price. */
        public static class TypeRule {
            private List<String> amt_list;
            private String min_value;
            private String max_value;

            /** An ArrayList (callers cast it). */
            public List<String> getAmt_list() {
                // Never null when built by parse: a missing amt_list gives an empty list.
                return amt_list;
            }

            /** Null when the rule gives none. */
            public String getMin_value() {
                return min_value;
            }

            /** Null when the rule gives none. */
            public String getMax_value() {
                return max_value;
            }
        }
    }

    /**
     * Checks the reply like WapOrderResponse.parse, but any non-ok status throws as well, since
     * the caller only tells failure from success by an exception. On success the response and
     * its product list are stored in ShareVars (products first) and the response is returned.
     */
    public static AuthResponse parse(String rsp_str) throws JSONException, Exception {
        AuthResponse ret = new AuthResponse();
        JSONObject json = new JSONObject(rsp_str);

        // A reply without a status throws JSONException here. Any case of "ok" passes, e.g. "OK".
        String replyStatus = json.getString("status");
        if (!replyStatus.equalsIgnoreCase("ok")) {
            Logs.d(Tag, "Auth Server return error. status is not ok." + "msg:" + json.optString("error_msg"));
            throw new Exception("Auth Server return error. status:" + replyStatus + ",error_code:"
                    + json.optString("error_code") + ",error_msg:" + json.optString("error_msg"));
        }

        // rsp_data is taken only through SignedReply.checkedRspData; an empty result counts as
        // failure.
        String result = SignedReply.checkedRspData(json, Tag);
        if (TextUtils.isEmpty(result)) {
            throw new Exception("Empty Body");
        }
        JSONObject body = new JSONObject(result);

        List<Product> products = new ArrayList<Product>();
        // prd_id, prd_name, price and prd_type are required; one missing field throws
        // JSONException and fails the whole parse. getString turns a number into text (price 6
        // gives "6"), and getInt accepts a numeric string ("2" gives 2).
        JSONArray prdArray = body.getJSONArray("products");
        for (int i = 0; i < prdArray.length(); i++) {
            JSONObject p = prdArray.getJSONObject(i);
            products.add(new Product(p.getString("prd_id"), p.getString("prd_name"),
                    p.getString("price"), p.getInt("prd_type"), optText(p, "currency_id"),
                    optText(p, "rate"), optText(p, "ext_info")));
        }

        ResponseBody ret_body = new ResponseBody();
        ret_body.pay_type_info = new ArrayList<ResponseBody.PayType>();
        // pay_type_info is required, each entry needs a type_rule object, and each rule must
        // itself be an object.
        JSONArray ptArray = body.getJSONArray("pay_type_info");
        for (int i = 0; i < ptArray.length(); i++) {
            JSONObject rules = ptArray.getJSONObject(i).getJSONObject("type_rule");
            ResponseBody.PayType pt = new ResponseBody.PayType();
            pt.type_rule = new HashMap<String, ResponseBody.TypeRule>();
            Iterator<String> keys = rules.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject r = rules.getJSONObject(key);
                ResponseBody.TypeRule tr = new ResponseBody.TypeRule();
                ArrayList<String> amts = new ArrayList<String>();
                // A missing amt_list gives an empty list, so callers can iterate it without a null
                // check.
                JSONArray amtArray = r.optJSONArray("amt_list");
                if (amtArray != null) {
                    for (int j = 0; j < amtArray.length(); j++) {
                        amts.add(amtArray.getString(j));
                    }
                }
                tr.amt_list = amts;
                tr.min_value = optText(r, "min_value");
                tr.max_value = optText(r, "max_value");
                pt.type_rule.put(key, tr);
            }
            ret_body.pay_type_info.add(pt);
        }
        // sorted_pay_methods and pay_method_show_type are required as well.
        JSONArray methods = body.getJSONArray("sorted_pay_methods");
        ret_body.sorted_pay_methods = new String[methods.length()];
        for (int i = 0; i < methods.length(); i++) {
            ret_body.sorted_pay_methods[i] = methods.getString(i);
        }
        ret_body.pay_method_show_type = body.getInt("pay_method_show_type");
        ret.rsp_data = ret_body;

        // Nothing in ShareVars is written until every field above has parsed, so a bad reply
        // leaves the earlier values in place.
        ShareVars.products = products;
        // The first reply stored in this process sets the Google Play rules' minimums (the rules
        // count one run per call).
        if (ShareVars.authResponse == null) {
            // optInt gives 0 when a minimum is absent or not a number.
            GpRulesController.initRules(body.optInt("min_run_count"), body.optInt("min_install_days"));
        }
        ShareVars.authResponse = ret;
        Logs.d(Tag, "Auth ok, products:" + products.size() + ",pay methods:" + methods.length());
        return ret;
    }

    /** The field as text, or null when it is absent or JSON null. */
    private static String optText(JSONObject obj, String key) throws JSONException {
        // A number comes back as its text, e.g. 100 gives "100".
        return obj.isNull(key) ? null : obj.getString(key);
    }
}
