package com.brivovia.payment.sdk.data.dao;

/**
 * One t_GoogleOrder row as GoogleOrderDao returns it, text fields already decoded. extInfo holds
 * what saveOrder stored: the product's ext info, or the notify JSON for a completed purchase.
 */
public class GoogleOrder {

    public int googleOrderId;
    public String tradeId;
    public String gwOrderId;
    public String gwResult;
    public String extInfo;
    /**
     * Public, unchecked fields holding exactly what GoogleOrderDao read from the row.
     */
    public String queryResp;
}
