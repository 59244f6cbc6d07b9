package com.brivovia.payment.lib.protocol;

import android.content.Context;

import com.brivovia.payment.lib.billing.AppBillingApi;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.ui.page.PageConstants;

/**
 * Read access to the shared SDK settings held in GlobalConfig.
 */
public class IShareVarsOperater {

    /**
     * Every getter returns the current GlobalConfig value, which stays null until it is filled.
     */
    public static String getAPP_ID() {
        return GlobalConfig.appId;
    }

    public static String getAPP_VERSION_CODE() {
        return GlobalConfig.appVersion;
    }

    public static AppBillingApi getAppBillingApi() {
        return GlobalConfig.iabHelper;
    }

    public static String getCHANNEL_ID() {
        return GlobalConfig.channelId;
    }

    public static String getCountryCode() {
        return GlobalConfig.countryCode;
    }

    public static String getEQUIPMENT_IMEI() {
        return GlobalConfig.imei;
    }

    public static Context getGlobalContext() {
        return GlobalConfig.appContext;
    }

    public static String getPHONE_IMSI() {
        return GlobalConfig.imsi;
    }

    public static String getPHONE_NUMBER() {
        return GlobalConfig.phone;
    }

    public static String getPRIVATE_KEY() {
        return GlobalConfig.privateKey;
    }

    public static String getSDK_VERSION() {
        return GlobalConfig.sdkVersion;
    }

    public static String getSIM_OPERATOR() {
        return GlobalConfig.operator;
    }

    public static boolean isServiceDestroy() {
        return GlobalConfig.serviceDestroy;
    }

    /** The page the pay flow opens on (and that back leaves the SDK from). */
    public static void setMainPageId(int id) {
        // Writes a static field shared by every page.
        PageConstants.MAIN_PAGE = id;
    }

    /** Whether the pay flow starts with the product list; false when not set. */
    public static boolean showProductList() {
        Object show = GlobalConfig.configMap == null ? null : GlobalConfig.configMap.get("show_product_list");
        // Only a Boolean true counts. A string "true", or any other type, gives false.
        return show instanceof Boolean && (Boolean) show;
    }
}
