package com.brivovia.payment.lib.util;

import android.content.Context;

import com.brivovia.payment.lib.database.DatabaseManager;

/**
 * Opens the SDK's order tables before the first use (the log store is opened by AppContextSetup).
 */
public class StorageInitializer {

    private static StorageInitializer instance;

    public static synchronized StorageInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new StorageInitializer();
        }
        return instance;
    }

    public void init() {
        // Opening the database is the whole work; the returned handle is not kept.
        DatabaseManager.getInstance().getDatabase(DatabaseManager.ORDER_DB);
    }
}
