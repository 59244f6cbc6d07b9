/*
 * Routes SDK commands for the core module: invoke either hands an activity callback to the web
 * view controller or looks up a commander class for the command, creates a fresh instance by
 * reflection and returns that commander's Bundle. register runs the base registration and then
 * records the platform and application context in global static fields that other code reads. One
 * instance is shared through getInstance, and any constructor call replaces it.
 */
package com.brivovia.payment.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.brivovia.payment.commands.CommonCommander;
import com.brivovia.payment.commands.InitCommander;
import com.brivovia.payment.commands.PayCommander;
import com.brivovia.payment.core.webview.SdkWebViewController;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.face.Dispatcher;
import com.brivovia.payment.face.IActivityControl;
import com.brivovia.payment.face.ICall;
import com.brivovia.payment.face.IDispatcher;
import com.brivovia.payment.face.listener.CallbackListener;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.info.SdkInfo;
import com.brivovia.payment.sdk.SDKCallbackListener;

import java.util.HashMap;

/**
 * Core dispatcher
 */
public class CoreDispatcher extends Dispatcher {
    public static final String TAG = "Core::Dispatcher";
    public static final String moduleName = "core";
    public static final String version = "2.2.0";
    private static CoreDispatcher instance = null;
    /**
     * Maps each command to the class that handles it; several commands share CommonCommander,
     * which is passed the command value on each call. Commands not listed here get the not-defined
     * reply in invoke.
     */
    private static HashMap<Commands, Class> commanderByCommand = new HashMap();

    static {
        commanderByCommand.put(Commands.InitSdk, InitCommander.class);
        commanderByCommand.put(Commands.Pay, PayCommander.class);
        commanderByCommand.put(Commands.ExitSdk, CommonCommander.class);
        commanderByCommand.put(Commands.GetProductList, CommonCommander.class);
        commanderByCommand.put(Commands.StartService, CommonCommander.class);
        commanderByCommand.put(Commands.StopService, CommonCommander.class);
    }

    public CoreDispatcher() {
        // Each construction overwrites the shared instance, so an object created directly also
        // becomes the one getInstance returns.
        instance = this;
    }

    public synchronized static CoreDispatcher getInstance() {
        if (instance == null) {
            instance = new CoreDispatcher();
        }
        return instance;
    }

    /**
     * Every path yields a Bundle with status 0 except a successful commander call, whose Bundle is
     * returned as is; for example Pay resolves to PayCommander, a new PayCommander is created and
     * its call result goes straight back to the caller.
     */
    public Bundle invoke(Commands command, Bundle req, Activity activity, SDKCallbackListener callback) {
        Bundle result = null;
        switch (command) {
            case ActivityCallback:
                Log.d(TAG, "== activity callback ==");
                // The web view is only bound and shown for activities implementing
                // IActivityControl; other activities, or a null one, still get the status 0 reply.
                if (activity != null && activity instanceof IActivityControl) {
                    SdkWebViewController.getInstance().bindActivity(activity).show(req);
                }
                result = new Bundle();
                result.putInt("status", 0);
                break;
            default:
                Class<? extends ICall> clazz = commanderByCommand.get(command);
                if (clazz != null) {
                    try {
                        // newInstance needs an accessible no-argument constructor, and a new
                        // commander object is created for every call rather than reused.
                        return clazz.newInstance().call(command, req, activity, callback);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    // Reached only when reflection fails; the exception is printed and the caller
                    // still gets status 0, with no message.
                    result = new Bundle();
                    result.putInt("status", 0);
                } else {
                    Log.e("invoke", String.format("%s not define %s function/interface.", moduleName, command.toString()));
                    result = new Bundle();
                    result.putInt("status", 0);
                    result.putString("msg", String.format("%s not define %s function/interface.", moduleName, command.toString()));
                }
                break;
        }
        return result;
    }

    @Override
    public void register(Context context, String platform, CallbackListener<Bundle, Bundle> callback, HashMap<Commands, IDispatcher> dispatchers) {
        Log.d(TAG, "==Core Dispatcher register==");
        super.register(context, platform, callback, dispatchers);
        SdkInfo.platform = platform;
        // The application context, not the passed one, is stored so the global reference does not
        // hold onto an activity.
        GlobalConfig.appContext = context.getApplicationContext();
    }

}
