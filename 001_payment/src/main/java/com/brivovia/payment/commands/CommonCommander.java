/*
 * Handles the general SDK commands other than init and pay: exit clears the shared initialized
 * flag, and the product-list command returns the configured products only once init has set that
 * flag. The start and stop service commands record the user's service choice and drive one
 * ServiceController kept in a static field. Every branch except an initialized product-list
 * request returns null.
 */
package com.brivovia.payment.commands;

import android.app.Activity;
import android.os.Bundle;

import com.brivovia.payment.face.Commands;
import com.brivovia.payment.face.ICall;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.util.ServiceUtils;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.order.ProductListProvider;
import com.brivovia.payment.sdk.service.ServiceController;

import java.util.ArrayList;
import java.util.List;

public class CommonCommander implements ICall {

    private static final String logTag = "CommonCommander";
    /**
     * Shared by all instances and created lazily on the first StartService; StopService leaves the
     * controller alone until one exists.
     */
    static ServiceController controller = null;
    @Override
    public Bundle call(Commands command, Bundle parameter, Activity activity,
                       SDKCallbackListener callbackListener) {

        // Only the flag is cleared; the service controller and the registered listeners are left
        // as they are.
        if (Commands.ExitSdk.equals(command)) {
            GlobalConfig.initialized = false;
            Logs.event(logTag, "Exit SDK");

        } else if (Commands.GetProductList.equals(command)) {
            if (!GlobalConfig.initialized) {
                return null;
            }
            // The product list is added as one element, so a reader of "productlist" gets a
            // one-item list whose only entry is the whole list.
            Bundle bundle = new Bundle();
            List<Product> list = ProductListProvider.getProductList();
            ArrayList array = new ArrayList();
            array.add(list);
            bundle.putParcelableArrayList("productlist",array);
            return bundle;
        }else if (Commands.StartService.equals(command)){
            Logs.d(logTag, "Start Service");
            //前台请求启动service，需修改其用户主动主动关闭程序选项值。
            ServiceUtils.updateServiceState(GlobalConfig.appContext, false);
            if (controller == null) {
                controller = new ServiceController();
            }
            if (controller != null) {
                controller.start(GlobalConfig.appContext);
            } else {
                Logs.e(logTag, "HandlerController Create Unsuccessfully");
            }
            ServiceUtils.refreshService(GlobalConfig.appContext);
        }else if (Commands.StopService.equals(command)){
            if (controller != null) {
                controller.stop(GlobalConfig.appContext);
            }
            Logs.d(logTag, "Stop Service");
            //前台请求停止service，需修改其用户主动主动关闭程序选项值。
            ServiceUtils.updateServiceState(GlobalConfig.appContext, true);
        }
        return null;
    }

}
