/*
 * Holds the init, pay and exit listeners in static fields shared across the SDK and delivers init
 * results. callbackInitResult posts its work to GlobalConfig.mainHandler, sets
 * GlobalConfig.initialized to match the result and then notifies the init listener. The pay and
 * exit listeners are only stored and returned here.
 */
package com.brivovia.payment.commons;

import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.sdk.Response;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;

/**
 * description: 管理结果监听器
 *
 */

public class UCCallbackListenersSets {
    private static final String logTag = "UCCallbackListenersSets";
    private static SDKCallbackListener initListener = null;
    private static SDKCallbackListener payListener = null;

    private static SDKCallbackListener exitListener = null;

    public static void callbackInitResult(final int code, final String message) {
        GlobalConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the task runs, not when it is posted; with no listener
                // the initialized flag is left unchanged.
                if (initListener != null) {
                    if (code == 1) {//初始化成功
                        Response response = new Response();
                        response.setType(100);
                        // Set before the listener is called, so host code in onSuccessful already
                        // sees the SDK as initialized; an exception it throws is logged and does
                        // not undo the flag.
                        GlobalConfig.initialized = true;
                        try{
                            initListener.onSuccessful(1,response);
                        }catch(Exception e){
                            Logs.e(logTag,"CP APP Cause Err:" + e.getMessage() + " when INIT SUCCESS on callback");
                        }
                        Logs.d(logTag, "Init Success");
                    } else {//初始化失败
                        // Any code other than 1 counts as a failure; unlike the success path, an
                        // exception from onErrorResponse is not caught.
                        GlobalConfig.initialized = false;
                        initListener.onErrorResponse(new SDKError(message,code));
                    }
                }
            }
        });
    }

    public static SDKCallbackListener getExitListener() {
        return exitListener;
    }

    public static SDKCallbackListener getInitListener() {
        return initListener;
    }

    public static SDKCallbackListener getPayListener() {
        return payListener;
    }

    public static void setExitListener(SDKCallbackListener exitListener) {
        UCCallbackListenersSets.exitListener = exitListener;
    }

    public static void setInitListener(SDKCallbackListener initListener) {
        UCCallbackListenersSets.initListener = initListener;
    }

    public static void setPayListener(SDKCallbackListener payListener) {
        UCCallbackListenersSets.payListener = payListener;
    }
}
