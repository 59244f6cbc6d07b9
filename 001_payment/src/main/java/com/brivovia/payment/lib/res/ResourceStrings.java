package com.brivovia.payment.lib.res;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The SDK's texts, read from strings.properties beside this class in the SDK's jar. A key with no
 * text gives the key itself.
 */
public class ResourceStrings {

    /**
     * Resolved against this class's package, so the file must sit in the same package folder of
     * the jar.
     */
    private static final String FILE = "strings.properties";
    private static ResourceStrings instance;
    private static Properties strings;

    public static synchronized ResourceStrings getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceStrings();
        }
        return instance;
    }

    /** Loads the texts; lookups load them on first use too. */
    public synchronized void init() {
        if (strings != null) {
            return;
        }
        Properties loaded = new Properties();
        try (InputStream in = ResourceStrings.class.getResourceAsStream(FILE)) {
            loaded.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("SDK texts missing: " + FILE, e);
        }
        // Set only after a full load, so a failed load leaves strings null and the next lookup
        // tries again.
        strings = loaded;
    }

    public static String getString(String key) {
        getInstance(null).init();
        return strings.getProperty(key, key);
    }
}
