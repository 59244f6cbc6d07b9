package com.brivovia.payment.sdk.entity;

import android.text.TextUtils;

import com.brivovia.payment.lib.crypto.RsaVerifier;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.sign.SignStringBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signed server reply, read as WapOrderResponse.parse reads one: a non-ok status is kept with
 * its error code; an ok reply must pass the check below before its rsp_data is read: secure_mode
 * must be RSA and sign must verify, with the server's public key, over the sign string of status,
 * secure_mode and rsp_data (the raw texts received).
 */
abstract class SignedReply {

    private String status;
    private String errorCode;

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Reads the reply's status: an error status is kept with its error_code (error_code and
     * error_msg must be present) and gives null; an ok reply gives its checked rsp_data text.
     */
    String read(String reply, String tag) throws JSONException, Exception {
        JSONObject json = new JSONObject(reply);
        // A reply without a status throws JSONException before any field is set.
        String replyStatus = json.getString("status");
        // Case is ignored, so "OK" counts as ok.
        if (!replyStatus.equalsIgnoreCase("ok")) {
            // error_msg is read for the log, so a non-ok reply without it throws before status is
            // set.
            Logs.d(tag, "Server return error. status is not ok." + "msg:" + json.getString("error_msg"));
            status = replyStatus;
            errorCode = json.getString("error_code");
            return null;
        }
        // The check runs before status is stored, so a reply that fails it leaves status null.
        String rsp_data = checkedRspData(json, tag);
        status = replyStatus;
        return rsp_data;
    }

    /** The body of an ok reply; an empty one is refused. */
    static JSONObject body(String rsp_data) throws JSONException, Exception {
        // TextUtils.isEmpty is true for null as well as "".
        if (TextUtils.isEmpty(rsp_data)) {
            throw new Exception("Empty Body");
        }
        return new JSONObject(rsp_data);
    }

    /** Returns the verified rsp_data text; throws when a field is missing or the check fails. */
    static String checkedRspData(JSONObject json, String tag) throws JSONException, Exception {
        String secure_mode = json.getString("secure_mode");
        if (!secure_mode.equalsIgnoreCase("RSA")) {
            throw new Exception("Valify SecureMode " + secure_mode + " Error");
        }
        String sign = json.getString("sign");
        String rsp_data = json.getString("rsp_data");

        Map<String, String> map = new HashMap<String, String>();
        // The signed values are the raw texts from the reply, not normalised ones.
        map.put("status", json.getString("status"));
        map.put("secure_mode", secure_mode);
        // rsp_data goes into the sign string as the received text. Re-serialising the parsed body
        // could change key order or spacing and the signature would no longer match.
        map.put("rsp_data", rsp_data);
        String plain = SignStringBuilder.build(map);
        Logs.d(tag, plain);
        // Any false result ends in an exception, never in a reply marked ok.
        if (!RsaVerifier.verify(plain, sign, GlobalConfig.publicKey)) {
            throw new Exception("Verify Signature Error");
        }
        return rsp_data;
    }
}
