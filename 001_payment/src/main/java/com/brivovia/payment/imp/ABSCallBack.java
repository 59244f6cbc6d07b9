package com.brivovia.payment.imp;

/**
 * A callback with any number of results.
 */
public abstract class ABSCallBack {

    /**
     * Arguments arrive untyped, and each caller states their order, as
     * AppBillingApi.launchPurchaseFlow does.
     */
    public abstract void call(Object... args);
}
