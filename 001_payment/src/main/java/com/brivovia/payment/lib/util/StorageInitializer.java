package com.brivovia.payment.lib.util;

import android.content.Context;

import com.brivovia.payment.lib.database.DatabaseManager;
import com.brivovia.payment.lib.db.LogDatabase;

/**
 * Opens the SDK's storage, the order tables and the log table, before the first use.
 */
public class StorageInitializer {

    private static StorageInitializer instance;
    private final Context context;

    private StorageInitializer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized StorageInitializer getInstance(Context context) {
        if (instance == null) {
            instance = new StorageInitializer(context);
        }
        return instance;
    }

    public void init() {
        DatabaseManager.getInstance().getDatabase(0);
        LogDatabase.init(context);
    }
}
