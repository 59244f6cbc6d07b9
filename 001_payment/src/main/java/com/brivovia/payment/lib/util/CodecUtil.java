package com.brivovia.payment.lib.util;

import android.util.Base64;

/**
 * Decoding of the order lists older SDK versions kept in SharedPreferences (read once by
 * HistoryRecordImportOperator): Base64 text of the UTF-8 JSON array.
 */
public class CodecUtil {

    /**
     * Decodes a stored list. Null or text that is not Base64 gives an empty array, so the caller's
     * JSON parse fails and the unreadable entry is cleared like any other.
     */
    public static byte[] decode(String src) {
        if (src == null) {
            // An empty array instead of null, so the caller can always build a string from it.
            return new byte[0];
        }
        try {
            return Base64.decode(src, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
