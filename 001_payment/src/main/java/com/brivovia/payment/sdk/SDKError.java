package com.brivovia.payment.sdk;

/**
 * An SDK failure with its code (4095 not initialised, 4099 invalid product, 4104 payment
 * unsuccessful, -256/-257/-258 authorisation failures).
 */
public class SDKError extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Callers tell failures apart by this code, not by the message text.
     */
    private final int code;

    public SDKError(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
