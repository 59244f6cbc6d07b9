package com.brivovia.payment.lib.sign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds the text that a request (or reply) is signed over.
 */
public class SignUtil {

    /** The signing mode sent as "secure_mode" with every request. */
    public static final String secureMode = "RSA";

    /** The parameter that carries the signature; it is never part of its own input. */
    private static final String SIGN_KEY = "sign";

    /**
     * Joins the parameters as k=v with '&amp;': every entry except "sign", the excluded keys and
     * null or empty values; keys in natural order when sort is true, else in the map's order.
     * Values are taken as they are (not URL-encoded).
     */
    public static String buildSignString(Map<String, String> params, String[] excludeKeys, boolean sort) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        List<String> excluded = excludeKeys == null ? Collections.<String>emptyList() : Arrays.asList(excludeKeys);
        List<String> keys = new ArrayList<String>(params.keySet());
        if (sort) {
            // Natural String order is case-sensitive, so "B" sorts before "a".
            Collections.sort(keys);
        }
        for (String key : keys) {
            // Example: {b=2, a=1, sign=x, c=""} sorted gives "a=1&b=2".
            if (key == null || SIGN_KEY.equals(key) || excluded.contains(key)) {
                continue;
            }
            String value = params.get(key);
            if (value == null || value.length() == 0) {
                continue;
            }
            // The separator goes only between written pairs, so skipped keys leave no stray or
            // doubled '&'.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }
}
