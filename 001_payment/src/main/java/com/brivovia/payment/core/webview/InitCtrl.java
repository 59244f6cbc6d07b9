/*
 * Runs SDK authorization on a background thread and reports the outcome through the init result
 * callback and success or failure logs. A flag guarded by LOCK stops a second run from starting
 * while one is in progress, and it is cleared when the run ends so init can be called again.
 */
package com.brivovia.payment.core.webview;

import com.brivovia.payment.commons.UCCallbackListenersSets;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.order.AuthClient;

public class InitCtrl {

    private static final String TAG = "InitCtrl";

    private static final Object LOCK = new Object();

    private static boolean initStarted = false;

    public static void init() {
        synchronized (LOCK) {
            // A caller arriving while a run is active returns at once and gets no separate result;
            // only the running attempt reports through the callback.
            if (initStarted) {
                return;
            }

            initStarted = true;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                Logs.event(TAG, "Init SDK");

                long start = System.currentTimeMillis();
                try {

                    if(GlobalConfig.isAndroidM){
                        Logs.event(TAG, "isAndroidM");
                        // On the isAndroidM path authorization runs only when the stored
                        // permission value is 0, ignoring case; otherwise no auth call is made and
                        // execution continues to the success report.
                        if(GlobalConfig.readPhoneStatePermission!=null&&GlobalConfig.readPhoneStatePermission.equalsIgnoreCase("0")){
                            Logs.event(TAG, "allowReadPhoneState");
                            AuthClient.authWithRetry();
                        }else{
                            Logs.event(TAG, "denyReadPhoneState");
                        }
                    }else{
                        AuthClient.authWithRetry();
                    }

                    // The flag is cleared before the callback, so a listener that calls init again
                    // can start a new run.
                    synchronized (LOCK) {
                        initStarted = false;
                    }
                    UCCallbackListenersSets.callbackInitResult(1, "Init Success");
                    Logs.markSuccess("auth", System.currentTimeMillis() - start);
                } catch (SDKError sdkError) {
                    synchronized (LOCK) {
                        initStarted = false;
                    }
                    String errorMsg = sdkError.getMessage();
                    UCCallbackListenersSets.callbackInitResult(0, errorMsg);
                    long cost = System.currentTimeMillis() - start;
                    // An error code of -257 is logged as no_network; any other error uses its
                    // message as the failure code.
                    String errorCode = (sdkError.getCode() == -257) ? "no_network"
                            : errorMsg;
                    Logs.markFail("auth", errorCode, cost);
                }
            }
        }).start();
    }
}
