package com.brivovia.payment.lib.global;

/**
 * A callback taking a code and a typed value.
 */
public interface UniversalCallback<T> {

    /**
     * The meaning of code and value is left to each use.
     */
    void callback(int code, T value);
}
