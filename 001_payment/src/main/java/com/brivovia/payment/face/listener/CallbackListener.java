package com.brivovia.payment.face.listener;

/**
 * A callback taking an action code and a value; T names the answer type and P the value type of
 * the implementation.
 */
public interface CallbackListener<T, P> {

    /**
     * T and P do not appear in the signature, so callers cast param and the result themselves.
     */
    Object callback(int action, Object param);
}
