package com.brivovia.payment;

import android.util.Base64;

import com.brivovia.payment.lib.crypto.Signer;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.sign.SignStringBuilder;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

/** Server replies for tests, signed the way the payment server signs them. */
public final class Replies {

    /**
     * Both pairs are made once per test run and shared by every test, so anything signed with
     * SERVER in one test still verifies after useKeys in another.
     */
    public static final KeyPair SERVER = generate();
    public static final KeyPair APP = generate();

    private Replies() {
    }

    private static KeyPair generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * NO_WRAP keeps the Base64 on one line, so key strings put into GlobalConfig carry no line
     * breaks.
     */
    public static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The game's init keys: the app signs with APP, replies are checked with SERVER. */
    public static void useKeys() {
        // The private key and the public key come from different pairs, so a reply signed with
        // APP's private key fails the check.
        GlobalConfig.privateKey = base64(APP.getPrivate().getEncoded());
        GlobalConfig.publicKey = base64(SERVER.getPublic().getEncoded());
    }

    /**
     * Signed with SERVER's private key, which matches the public key set by useKeys.
     */
    public static String ok(JSONObject rspData) throws Exception {
        return signed("ok", rspData.toString(), base64(SERVER.getPrivate().getEncoded()));
    }

    /**
     * Only status, secure_mode and rsp_data form the signed text, with rsp_data as a string. The
     * sign field is added afterwards, so it never covers itself.
     */
    public static String signed(String status, String rspData, String signingKey) throws Exception {
        Map<String, String> signed = new HashMap<String, String>();
        signed.put("status", status);
        signed.put("secure_mode", "RSA");
        signed.put("rsp_data", rspData);
        JSONObject reply = new JSONObject(signed);
        reply.put("sign", Signer.sign(SignStringBuilder.build(signed), signingKey));
        return reply.toString();
    }

    /**
     * Error replies carry no sign field.
     */
    public static String error(String code, String message) throws Exception {
        return new JSONObject().put("status", "error").put("error_code", code).put("error_msg", message).toString();
    }
}
