package com.brivovia.payment.lib.sign;

import java.util.Map;

/**
 * Builds the text a server reply's signature is checked over: the same sign string as a request's,
 * keys sorted.
 */
public class SignStringBuilder {

    public static String build(Map<String, String> fields) {
        // No extra exclusions: only "sign" and null or empty values are left out.
        return SignUtil.buildSignString(fields, null, true);
    }
}
