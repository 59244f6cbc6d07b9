package com.brivovia.payment.ui.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the page layout configs: JSON files shipped on the class path next to this class.
 */
public class BaseWidgetCtrl {

    private static final String CONFIG_DIR = "/com/brivovia/payment/ui/config/";

    /**
     * Returns the text (UTF-8) of the config file fileName; a missing or unreadable file is a
     * packaging error and throws IllegalStateException.
     */
    public static String readConfigJson(String fileName) {
        // The leading "/" makes the path absolute on the class path instead of relative to this
        // package.
        InputStream in = BaseWidgetCtrl.class.getResourceAsStream(CONFIG_DIR + fileName);
        if (in == null) {
            throw new IllegalStateException("Config not found: " + fileName);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Decoding after all bytes are read keeps a UTF-8 character intact when it is split
            // across two chunks.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("Config not readable: " + fileName, e);
        } finally {
            // The stream is closed on every path; an error from close is dropped, while a read
            // error still throws.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Parses a config text; malformed JSON throws IllegalArgumentException. */
    static JSONObject toJson(String text) {
        try {
            // Malformed text surfaces as an unchecked exception, so page code need not catch
            // JSONException.
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad config JSON", e);
        }
    }
}
