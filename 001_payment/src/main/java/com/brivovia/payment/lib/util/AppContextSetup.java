package com.brivovia.payment.lib.util;

import android.content.Context;

import com.brivovia.payment.lib.db.LogDatabase;

/**
 * Sets up the parts that live as long as the application: the log store the SDK's events go to.
 */
public class AppContextSetup {

    public AppContextSetup(Context context) {
        // Building this object is the setup; it keeps nothing itself.
        LogDatabase.init(context);
    }
}
