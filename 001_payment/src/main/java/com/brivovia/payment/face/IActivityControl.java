package com.brivovia.payment.face;

import android.os.Bundle;

import com.brivovia.payment.face.listener.CallbackListener;

/**
 * Implemented by the activity the SDK draws its pages in. The activity reports its life to the
 * listener: 1 started, 2 destroyed, 11 key (keyCode, keyEvent), 12 configuration changed,
 * 13 activity result (requestCode, resultCode, data), 14 back pressed, 15 permission result
 * ("result" = "permission=code" pairs joined by a backtick, code 0 granted, -1 denied).
 */
public interface IActivityControl {

    /**
     * In SDKActivity a later call replaces the earlier listener, and events before the first call
     * are dropped.
     */
    void setListener(CallbackListener<Boolean, Bundle> listener);
}
