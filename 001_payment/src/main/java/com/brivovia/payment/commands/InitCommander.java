/*
 * Runs SDK initialization from the host's parameter bundle. It loads resources and storage, copies
 * keys, debug and permission values into GlobalConfig and registers the init listener. It then
 * either starts InitCtrl.init or, when no country is known yet, sends a country-selection request
 * to the core dispatcher instead. The activity passed to call becomes the context for everything
 * that follows, so call must set it before initSdk runs. Any exception marks the SDK uninitialized
 * and reports an error with code 0 to the listener.
 */
package com.brivovia.payment.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivovia.payment.commons.UCCallbackListenersSets;
import com.brivovia.payment.core.CoreDispatcher;
import com.brivovia.payment.core.webview.InitCtrl;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.face.ICall;
import com.brivovia.payment.lib.country.CountryCodeUtils;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.util.AppContextSetup;
import com.brivovia.payment.lib.util.StorageInitializer;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;

public class InitCommander implements ICall {
    private static final String logTag = "InitCommander";

    private Context context = null;

    /**
     * A null bundle is only logged; the listener is not called and the initialized flag is not
     * touched.
     */
    private void initSdk(Bundle params, SDKCallbackListener initCallbackListener) {

        if (params != null)
            try {
                ResourceStrings.getInstance(context).init();
                StorageInitializer.getInstance(context).init();
                Logs.d(logTag, "init sdk internal ~~~~~~~~~~~~~~");
                GlobalConfig.appId = params.getString("app_id");
                String appKey = params.getString("private_key");
                /**初始化结束后有可能不必显示国家选择界面 */
                boolean runInitNow = true;
                GlobalConfig.privateKey = appKey;
                GlobalConfig.debugMode = params.getBoolean("debug_mode");
                GlobalConfig.publicKey = params.getString("public_key");
                GlobalConfig.checkedPermissionM = params.getBoolean(
                        "checked_permission_m", false);
                GlobalConfig.readPhoneStatePermission = params
                        .getString("android.permission.READ_PHONE_STATE");
                GlobalConfig.storagePermission = params
                        .getString("android.permission.WRITE_EXTERNAL_STORAGE");
                Logs.setDebugMode();

                // Registered before configuration, so that results reported later through
                // UCCallbackListenersSets.callbackInitResult reach this listener.
                UCCallbackListenersSets.setInitListener(initCallbackListener);
                /**保存传入参数和生成配置*/
                GlobalConfig.configure(context);

                new AppContextSetup(GlobalConfig.appContext);

                /** 如果存在国家码信息，则可直接进行初始化，否则，需要在国家选择界面确定用户的国家，使用不同的国家码进行初始化。国家码可保存在本地文件中。 */
                if (TextUtils.isEmpty(GlobalConfig.countryCode)) {
                    // Only consulted when GlobalConfig holds no country code after configure; a
                    // code that is already present skips this block, and init runs at once.
                    SharedPreferences sp = context.getSharedPreferences("Init",
                            Activity.MODE_PRIVATE);
                    boolean hadSetCountryCode = sp.getBoolean("hadSetCountryCode", false);

                    if (hadSetCountryCode == false) {
                        /** 从未设置用户国家，显示国家选择页面 */
                        GlobalConfig.configMap.put("show_country_choice", true);
                        // InitCtrl.init is not called on this path; instead the request goes to
                        // the dispatcher with hadSetCountryCode false.
                        enterSdkCountry(hadSetCountryCode);
                        runInitNow = false;
                    } else {
                        /** 设置过国家码，从文件内取出国家码，用于先初始化 */
                        GlobalConfig.countryCode = CountryCodeUtils
                                .getCountryCode(sp.getString("countryCode", ""));
                        GlobalConfig.configMap.put("show_country_choice", false);

                    }
                }
                /** 初始化结束后可以不显示国家界面 */
                if (runInitNow)
                    InitCtrl.init();
            } catch (Exception e) {
                GlobalConfig.initialized = false;
                Logs.e(logTag, e.getMessage());
                if (initCallbackListener != null)
                    initCallbackListener.onErrorResponse(new SDKError("Init occur error:" + e.getMessage(), 0));
            }

        else {
            Logs.e(logTag, "init paramter is null");
        }
    }

    /**
     * Builds, but does not start, a new-task single-top intent whose "data" extra marks the origin
     * as core with work type 0. It passes the intent under the key "intent" to the core
     * dispatcher's callback listener with code 0; the pay dialog uses the same shape with work
     * type 1.
     */
    public static void enterSdkCountry(boolean hadSetCountryCode) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("from", "core");
        bundle.putBoolean("hadSetCountryCode", hadSetCountryCode);
        bundle.putInt("activity_work_type", 0);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("data", bundle);

        Bundle activityBundle = new Bundle();
        activityBundle.putParcelable("intent", intent);
        CoreDispatcher.getInstance().getCallbackListener()
                .callback(0, activityBundle);
    }

    @Override
    public Bundle call(Commands command, Bundle parameter, Activity activity,
                       SDKCallbackListener callbackListener) {
        // Kept in a field because initSdk and the country lookup read it instead of taking it as a
        // parameter.
        context = activity;
        initSdk(parameter, callbackListener);
        return null;
    }

}
