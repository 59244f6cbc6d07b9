package com.brivovia.payment.sdk;

import android.util.Base64;

/**
 * The reversible encoding applied to values the SDK stores locally (order fields, log lines):
 * Base64 without line breaks. decode(encode(x)) gives x back.
 */
public class NativeApi {

    /** Encodes the bytes; null for null. */
    public static byte[] encode(byte[] src) {
        if (src == null) {
            return null;
        }
        // NO_WRAP keeps each value on one line; e.g. 3 bytes always give 4 characters.
        return Base64.encode(src, Base64.NO_WRAP);
    }

    /** Decodes what encode produced; null for null or for input that is not valid Base64. */
    public static byte[] decode(byte[] src) {
        if (src == null) {
            return null;
        }
        try {
            return Base64.decode(src, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Bad input gives null like null input, so callers check for null either way.
            return null;
        }
    }
}
