package com.brivovia.payment.face;

import android.content.Context;
import android.os.Bundle;

import com.brivovia.payment.face.listener.CallbackListener;

import java.util.HashMap;

/**
 * Base of the module dispatchers: keeps the host's callback given at registration, through which
 * commands ask the host to start the SDK's activity (code 0, the Intent under "intent").
 */
public class Dispatcher implements IDispatcher {

    private CallbackListener<Bundle, Bundle> callbackListener;

    /**
     * Only the callback is kept, and context, platform and the table are not used here. A later
     * register replaces the earlier callback.
     */
    public void register(Context context, String platform, CallbackListener<Bundle, Bundle> callback,
                         HashMap<Commands, IDispatcher> dispatchers) {
        callbackListener = callback;
    }

    /**
     * This is null until register has been called.
     */
    public CallbackListener<Bundle, Bundle> getCallbackListener() {
        return callbackListener;
    }
}
