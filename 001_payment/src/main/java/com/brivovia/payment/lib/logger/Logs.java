package com.brivovia.payment.lib.logger;

import android.content.Context;
import android.util.Log;

import com.brivovia.payment.lib.db.LogDatabase;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.sdk.NativeApi;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The SDK's logging. Plain lines (d, w) go to android.util.Log while GlobalConfig.debugMode is
 * on; e always does. Events are stored in LogDatabase for LogUploader to post: each is a JSON
 * object text
 * {"time", "tag", "event", "params", "app_id", "sdk_version"}, NativeApi-encoded and then
 * URL-encoded, which is the form LogUploader decodes. No method throws into its caller.
 */
public class Logs {

    private static final String TAG = "Logs";
    private static final String PREFIX = "Payment.";
    private static final String METRIC_TAG = "Metric";

    /** Applies the debug flag already stored in GlobalConfig.debugMode and says which it is. */
    public static void setDebugMode() {
        // Always written with Log.i, whatever the flag.
        Log.i(PREFIX + TAG, "debug mode " + (GlobalConfig.debugMode ? "on" : "off"));
    }

    public static void d(String tag, String msg) {
        if (GlobalConfig.debugMode) {
            Log.d(PREFIX + tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (GlobalConfig.debugMode) {
            Log.w(PREFIX + tag, String.valueOf(msg));
        }
    }

    /** Errors are written whatever the debug flag. */
    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }

    /** Stores an event without parameters. */
    public static void event(String tag, String event) {
        event(tag, event, "");
    }

    /**
     * Stores an event; params is "k=v&k2=v2" text. Skipped while there is no application
     * context; any failure is written to the error log only.
     */
    public static void event(String tag, String event, String params) {
        // Written before the context check, so the debug line appears even when the event is not
        // stored.
        d(tag, event + (params == null || params.length() == 0 ? "" : " " + params));
        try {
            Context context = GlobalConfig.appContext;
            if (context == null) {
                return;
            }
            // The order of encoding is JSON text, UTF-8 bytes, NativeApi.encode, read back as
            // UTF-8, then URL-encode. LogUploader has to undo these steps in reverse.
            JSONObject line = new JSONObject();
            line.put("time", System.currentTimeMillis());
            line.put("tag", tag);
            line.put("event", event);
            line.put("params", params == null ? "" : params);
            line.put("app_id", GlobalConfig.appId);
            line.put("sdk_version", GlobalConfig.sdkVersion);
            byte[] encoded = NativeApi.encode(line.toString().getBytes("UTF-8"));
            String content = URLEncoder.encode(new String(encoded, "UTF-8"), "UTF-8");
            LogDatabase.insert(context, content);
        } catch (Throwable t) {
            Log.e(PREFIX + TAG, "event not stored: " + t);
        }
    }

    /** Stores a timing event for a call that succeeded, e.g. key "auth". */
    public static void markSuccess(String key, long costMs) {
        // For example, markSuccess("auth", 120) stores params "rs=Succ&cost=120".
        event(METRIC_TAG, key, "rs=Succ&cost=" + costMs);
    }

    /** Stores a timing event for a call that failed, with its reason. */
    public static void markFail(String key, String reason, long costMs) {
        // For example, markFail("auth", "timeout", 80) stores "rs=Fail&desc=timeout&cost=80".
        event(METRIC_TAG, key, "rs=Fail&desc=" + reason + "&cost=" + costMs);
    }
}
