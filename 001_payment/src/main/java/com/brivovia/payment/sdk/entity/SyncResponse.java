package com.brivovia.payment.sdk.entity;

import com.brivovia.payment.lib.logger.Logs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a notify-status sync (com.9game.notify.sync, com.9game.gw.notify); only the status
 * matters, the body is not read.
 */
public class SyncResponse {

    private static String Tag = "SyncResponse";

    private String status;
    private String errorCode;

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Parses the reply like WapOrderResponse.parse: a non-ok status returns with only status and
     * the error fields set; an ok status counts only after the RSA check of the reply passes.
     */
    public static SyncResponse parse(String rsp_str) throws JSONException, Exception {
        SyncResponse ret = new SyncResponse();
        JSONObject json = new JSONObject(rsp_str);

        String ui_status = json.getString("status");
        if (!ui_status.equalsIgnoreCase("ok")) {
            Logs.d(Tag, "Sync Server return error. status is not ok." + "msg:" + json.getString("error_msg"));
            ret.status = ui_status;
            ret.errorCode = json.getString("error_code");
            return ret;
        }

        SignedReply.checkedRspData(json, Tag);
        ret.status = ui_status;
        return ret;
    }
}
