package com.brivovia.payment.sdk.result.handler;

/**
 * A page that waits for a payment result.
 */
public interface PayResultSubject {

    /**
     * Adds an observer that should ask the server about this page's orders.
     */
    void RegisterSubObserver(PayResultObserver observer);

    void RemoveSubObserver(PayResultObserver observer);

    void needQuery();
}
