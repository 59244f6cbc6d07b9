package com.brivovia.payment.sdk;

/**
 * The game's listener for SDK results.
 */
public interface SDKCallbackListener {

    /** A result; for an order notification the game answers through response.setMessage. */
    void onSuccessful(int status, Response response);

    /**
     * Gets the failure; SDKError.getCode tells which kind.
     */
    void onErrorResponse(SDKError error);
}
