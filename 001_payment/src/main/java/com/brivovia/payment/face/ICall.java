package com.brivovia.payment.face;

import android.app.Activity;
import android.os.Bundle;

import com.brivovia.payment.sdk.SDKCallbackListener;

/**
 * One command handler; the dispatcher creates a new instance for every call.
 */
public interface ICall {

    /**
     * One instance serves one call, so it may keep per-call state in its fields.
     */
    Bundle call(Commands command, Bundle parameter, Activity activity, SDKCallbackListener callbackListener);
}
