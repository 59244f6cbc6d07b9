package com.brivovia.payment.sdk.result.handler;

/**
 * Watches the orders a pay page waits for and asks the server for their result.
 */
public interface PayResultObserver {

    /** Queries the waiting orders now. */
    void queryNow();
}
