package com.brivovia.payment.lib.billing;

import com.brivovia.payment.imp.ABSCallBack;

/**
 * What the pay pages use of Google Play in-app billing.
 */
public interface AppBillingApi {

    /** @return true when Google Play supports in-app purchases for this app */
    boolean isBillingSupported();

    /** @return true when a purchase can be launched now (ready and none in progress) */
    boolean isBillingAvailable();

    /** @return true when the billing setup has finished, is supported and not disposed */
    boolean isReady();

    /** @return true while a purchase is waiting for its answer */
    boolean isAsyncInProgress();

    /**
     * Buys sku. The callback is called once with (GoogleBillingResult result, GooglePurchase
     * purchase or null, Integer requestCode); the purchase is there when the result's response is
     * 0.
     *
     * @param payload     developer payload carried with the purchase (the trade id)
     * @param requestCode the request code the purchase screen is started with
     */
    void launchPurchaseFlow(String sku, String payload, int requestCode, ABSCallBack callback);
}
