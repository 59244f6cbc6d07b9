package com.brivovia.payment.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivovia.payment.lib.global.GlobalConfig;

/**
 * Keeps whether the game stopped the SDK's background work, so that it stays stopped until the
 * game starts it again.
 */
public class ServiceUtils {

    private static final String PREFS_NAME = "service";
    private static final String KEY_STOPPED = "userStopped";

    public static void updateServiceState(Context context, boolean stopped) {
        // commit writes before returning, so the flag survives a process that is killed right
        // afterwards.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_STOPPED, stopped).commit();
    }

    /** Applies the stored state: the background loops end while it says stopped. */
    public static void refreshService(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Never written means false, so background work runs by default.
        GlobalConfig.serviceDestroy = prefs.getBoolean(KEY_STOPPED, false);
    }
}
