package com.brivovia.payment.lib.billing.google;

/**
 * A purchase as Google Play reports it.
 */
public class GooglePurchase {

    private final String orderId;
    private final int purchaseState;
    private final long purchaseTime;

    /**
     * InAppBillingHelper builds this from the purchase JSON fields orderId, purchaseState and
     * purchaseTime. If any is missing, no purchase is built.
     */
    public GooglePurchase(String orderId, int purchaseState, long purchaseTime) {
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
    }

    /** Google Play's order id. */
    public String getOrderId() {
        return orderId;
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }

    /** When the purchase was made, milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }
}
