package com.brivovia.payment.sdk.order;

/**
 * How the pay methods are offered; the auth reply's pay_method_show_type is the ordinal.
 * Default opens the quick pay page (SMS / carrier billing) when such a method is available,
 * MethodList opens the main page with the list of pay methods.
 */
public enum PayMethodShowType {
    /**
     * The server sends the ordinal, so reordering these constants changes what each server value
     * means.
     */
    Default,
    MethodList
}
