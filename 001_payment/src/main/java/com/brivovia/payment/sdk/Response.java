package com.brivovia.payment.sdk;

/**
 * What the SDK hands the game in SDKCallbackListener.onSuccessful. type 100 is the init result,
 * 101 an order notification (data holds the order JSON, its trade id under TRADE_ID). For an order
 * notification the game answers on the same object with setMessage("00") (delivered) or
 * setMessage("01") (not delivered) before onSuccessful returns.
 */
public class Response {

    private int status;
    private int type;
    private String data;
    private String tradeId;
    /**
     * The game's answer; values match NotifyStatus names, so NotifyStatus.stringToValue reads it.
     */
    private String message;

    public int getStatus() {
        return status;
    }

    /**
     * Fields stay 0 or null until the SDK sets them.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
