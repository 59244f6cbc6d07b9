/*
 * Validates a pay request and hands it to the core dispatcher as an intent for the pay screen.
 * While GlobalConfig.initialized is false, call rejects every request and reports code 4095.
 * Otherwise a Pay command goes through handlePayRequest, which registers the pay listener,
 * resolves an optional product id against the product list and sets whether the product list
 * should be shown. Failures go to the registered pay listener with code 4099 and stop before any
 * screen is requested.
 */
package com.brivovia.payment.commands;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brivovia.payment.commons.UCCallbackListenersSets;
import com.brivovia.payment.core.CoreDispatcher;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.face.ICall;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.order.ProductListProvider;

import java.util.List;

public class PayCommander implements ICall {
    private static final String logTag = "PayCommander";

    /**
     * Always returns null; errors are reported through the listener rather than through the return
     * value.
     */
    private Bundle handlePayRequest(Activity activity, Bundle paramter,
                                    SDKCallbackListener payCallbackListener) {
        UCCallbackListenersSets.setPayListener(payCallbackListener);

        // A debug_mode value in the pay bundle overrides the one set at init.
        if (paramter.containsKey("debug_mode")) {
            GlobalConfig.debugMode = paramter.getBoolean("debug_mode");
        }
        if (paramter.containsKey("cp_order_id")) {
            Logs.d(logTag, paramter.getString("cp_order_id"));
        }
        // Without a product id the list is shown, and the product list is not checked at all.
        if (!paramter.containsKey("product_id")) {
            GlobalConfig.configMap.put("show_product_list", true);
        } else {
            List<Product> list = ProductListProvider.getProductList();
            if (list == null || list.size() <= 0) {
                Logs.e(logTag, "Start pay failure for no product list available");
                if (UCCallbackListenersSets.getPayListener() != null)
                    UCCallbackListenersSets.getPayListener().onErrorResponse(
                        new SDKError("no product available",
                                4099));
                return null;
            }

            String productId = paramter.getString("product_id");
            if (!TextUtils.isEmpty(productId)) {
                Product product = null;
                for (int i = 0; i < list.size(); i++) {
                    // Matching ignores case and takes the first hit, so a request for "gem_100"
                    // selects a product whose id is "GEM_100".
                    if (productId.equalsIgnoreCase(list.get(i).getId())) {
                        product = list.get(i);
                        break;
                    }
                }
                if (product == null) {
                    Logs.e(logTag, "Start Pay Fail For Invalid Product");
                    if (UCCallbackListenersSets.getPayListener() != null)
                        UCCallbackListenersSets.getPayListener().onErrorResponse(
                            new SDKError("productId invalid",
                                    4099));
                    return null;
                }

                GlobalConfig.configMap.put("show_product_list", false);
                // The matched product travels in the same bundle that becomes the intent's data
                // extra.
                paramter.putSerializable("productInfo", product);

            } else {
                // A product_id key holding an empty or null value is treated like a missing one.
                GlobalConfig.configMap.put("show_product_list", true);
            }
        }

        enterSdkPayDialog(paramter);
        return null;

    }

    /**
     * Writes the origin and work type 1 into the bundle it is given, so the caller's bundle is
     * changed.
     */
    public static void enterSdkPayDialog(Bundle bundle) {
        Intent intent = new Intent();
        bundle.putString("from", "core");
        bundle.putInt("activity_work_type", 1);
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
        Bundle resBundle = new Bundle();
        if (!GlobalConfig.initialized) {
            Log.w("pay", "尚未初始化，不能调用支付功能");
            if (callbackListener != null) {
                callbackListener.onErrorResponse(new SDKError(
                        "Has not been initialized",
                        4095));
            }
            // Only this case yields a non-null result, since handlePayRequest and the default
            // branch both give null.
            resBundle.putInt("status", -1);
        } else {
            switch (command) {
                case Pay:
                    resBundle = handlePayRequest(activity, parameter,
                            callbackListener);
                    break;
                default:
                    resBundle = null;
                    break;
            }
        }
        return resBundle;
    }

}
