package com.brivovia.payment.sdk.entity;

import org.json.JSONException;

/**
 * Reply to a notify-status sync (com.9game.notify.sync, com.9game.gw.notify); only the status
 * matters, the body is not read.
 */
public class SyncResponse extends SignedReply {

    private static String Tag = "SyncResponse";

    /**
     * Parses the reply like WapOrderResponse.parse: a non-ok status returns with only status and
     * the error fields set; an ok status counts only after the RSA check of the reply passes.
     */
    public static SyncResponse parse(String rsp_str) throws JSONException, Exception {
        SyncResponse ret = new SyncResponse();
        // The verified body text is not used. A failed signature check still throws from here.
        ret.read(rsp_str, Tag);
        return ret;
    }
}
