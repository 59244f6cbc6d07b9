package com.brivovia.payment.lib.billing.google;

/**
 * The outcome of a billing call: the response code (0 ok, 1 cancelled by the user, other
 * Google Play codes, or negative codes of InAppBillingHelper) and its description.
 */
public class GoogleBillingResult {

    private final int response;
    private final String message;

    /**
     * InAppBillingHelper builds the message from the code, adding the exception text for
     * RESULT_SEND_INTENT_FAILED.
     */
    public GoogleBillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
