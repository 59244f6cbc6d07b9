package com.brivovia.payment.sdk.order;

import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.notify.ShareVars;

import java.util.List;

/**
 * The app's products, as the last authorisation reply listed them (null before it).
 */
public class ProductListProvider {

    public static List<Product> getProductList() {
        // The shared list itself, not a copy, so changes to it reach every caller.
        return ShareVars.products;
    }
}
