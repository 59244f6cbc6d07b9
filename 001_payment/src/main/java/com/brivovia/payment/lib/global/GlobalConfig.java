package com.brivovia.payment.lib.global;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brivovia.payment.lib.billing.InAppBillingHelper;
import com.brivovia.payment.lib.channel.ChannelUtil;

import java.util.HashMap;

/**
 * Process-wide settings of the SDK: the game's init parameters, the device facts sent with every
 * request and the state the pages share. A static holder; no instance is made.
 */
public class GlobalConfig {

    /** The application context, stored when the game registers. */
    public static Context appContext;
    /**
     * Bound to the main looper, so it can be created at class load on any thread and still posts
     * to the UI thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    // Init parameters.
    public static String appId;
    /** Base64 PKCS#8 RSA key the SDK signs its requests with ("private_key"). */
    public static String privateKey;
    /** Base64 X.509 RSA key the server's replies are checked with ("public_key"). */
    public static String publicKey;
    public static boolean debugMode;
    public static boolean checkedPermissionM;
    /** READ_PHONE_STATE as the game reports it: "0" granted, "-1" denied. */
    public static String readPhoneStatePermission;
    public static String storagePermission;
    /** READ_PHONE_STATE as the SDK's own request found it: "0" granted, "-1" denied. */
    public static String readPhoneStateGrant;
    public static String countryCode;
    /**
     * Reads countryCode on each call, so later changes to it are seen without a new instance.
     */
    public static final CountryInfo countryInfo = new CountryInfo();

    // State.
    public static boolean initialized;
    public static boolean serviceDestroy;
    /** Kept true so that the pay page is drawn in the activity that asked for it. */
    public static boolean keepActivity = true;
    public static boolean clickEnabled = true;
    public static HashMap<String, Object> configMap = new HashMap<String, Object>();
    public static InAppBillingHelper iabHelper;

    // Device and app facts.
    public static String sdkVersion = "2.2.0";
    public static String appVersion;
    public static String channelId;
    public static String operator;
    public static String imsi;
    public static String imei;
    public static String mac;
    public static String model = Build.MODEL;
    public static String os = "android";
    public static String osVersion = Build.VERSION.RELEASE;
    public static String apnType;
    public static String phone;
    /**
     * Fixed at class load from the running platform.
     */
    public static boolean isAndroidM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /** The user's country, as the requests send it. */
    public static class CountryInfo {
        public String getCountryId() {
            return countryCode;
        }
    }

    /**
     * Fills the app and device facts from the context. Values the system withholds (no permission,
     * no SIM) are left empty.
     */
    public static void configure(Context context) {
        // Only the application context is used, so no activity is held by these lookups.
        Context app = context.getApplicationContext();
        try {
            appVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Left empty, not null, when the package cannot be found.
            appVersion = "";
        }
        channelId = ChannelUtil.getChannelId(app);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when there is no SIM. This call needs no permission, so it stays outside the try.
        operator = tm.getSimOperator();
        try {
            imsi = tm.getSubscriberId();
            imei = tm.getDeviceId();
            phone = tm.getLine1Number();
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE the calls throw, and all three are set empty, including any
            // already read.
            imsi = imei = phone = "";
        }
        // Always empty, because the MAC is never read.
        mac = "";
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the type is empty, not null.
        apnType = network == null ? "" : network.getTypeName();
    }

    /** Puts back the init parameters from a saved state bundle. */
    public static void restore(Bundle state) {
        // Keys missing from state give null strings and false flags, as Bundle returns them.
        appId = state.getString("app_id");
        privateKey = state.getString("private_key");
        publicKey = state.getString("public_key");
        debugMode = state.getBoolean("debug_mode");
        // The key is the permission's own name.
        readPhoneStatePermission = state.getString("android.permission.READ_PHONE_STATE");
        initialized = state.getBoolean("initialized");
    }
}
