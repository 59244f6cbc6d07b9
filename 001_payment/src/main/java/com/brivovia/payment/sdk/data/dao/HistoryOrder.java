package com.brivovia.payment.sdk.data.dao;

/**
 * One t_HistoryOrder row as HistoryOrderDao returns it. tradeId is the order id the server gave;
 * cpResp is the stored CP answer (a NotifyStatus name).
 */
public class HistoryOrder {

    public int historyOrderId;
    public String tradeId;
    public String extInfo;
    public String orderTime;
    public String queryResult;
    /**
     * Read it back with NotifyStatus.stringToValue; any other text gives null.
     */
    public String cpResp;
}
