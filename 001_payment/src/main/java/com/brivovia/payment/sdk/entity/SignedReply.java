package com.brivovia.payment.sdk.entity;

import com.brivovia.payment.lib.crypto.RsaVerifier;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.sign.SignStringBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The check every ok server reply goes through before its rsp_data is read, as in
 * WapOrderResponse.parse: secure_mode must be RSA and sign must verify, with the server's public
 * key, over the sign string of status, secure_mode and rsp_data (the raw texts received).
 */
final class SignedReply {

    private SignedReply() {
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
        map.put("status", json.getString("status"));
        map.put("secure_mode", secure_mode);
        map.put("rsp_data", rsp_data);
        String plain = SignStringBuilder.build(map);
        Logs.d(tag, plain);
        if (!RsaVerifier.verify(plain, sign, GlobalConfig.publicKey)) {
            throw new Exception("Verify Signature Error");
        }
        return rsp_data;
    }
}
