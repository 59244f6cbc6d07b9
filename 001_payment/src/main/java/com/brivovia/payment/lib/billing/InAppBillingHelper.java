package com.brivovia.payment.lib.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.billing.google.GoogleBillingResult;
import com.brivovia.payment.lib.billing.google.GooglePurchase;
import com.brivovia.payment.lib.logger.Logs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing for one activity: checks support on start, and buys an item by
 * starting Google Play's purchase screen for a result, which the activity hands back through
 * handleActivityResult.
 */
public class InAppBillingHelper implements AppBillingApi {

    private static final String TAG = "InAppBilling";

    /** Response codes of the helper itself, beside Google Play's (0 ok, 1 user cancelled, ...). */
    public static final int RESULT_BAD_RESPONSE = -1002;
    public static final int RESULT_SEND_INTENT_FAILED = -1004;
    public static final int RESULT_USER_CANCELLED = -1005;
    public static final int RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int RESULT_BUSY = -1008;

    private final Activity activity;
    private boolean started;
    private boolean disposed;
    private boolean billingSupported;

    /** The purchase waiting for its answer; callback is null when there is none. */
    private ABSCallBack pendingCallback;
    private int pendingRequestCode;
    private String pendingSku;

    public InAppBillingHelper(Activity activity) {
        this.activity = activity;
    }

    /** Sets billing up: asks Google Play whether in-app purchases are supported. */
    public synchronized void start() {
        // disposed is cleared here, so a helper can be started again after dispose.
        disposed = false;
        // A null activity leaves billing unsupported. Every later purchase then fails with billing
        // unavailable instead of dereferencing null.
        billingSupported = activity != null
                && InAppBillingService.isBillingSupported(InAppBillingService.API_VERSION,
                        activity.getPackageName(), InAppBillingService.ITEM_TYPE_INAPP)
                        == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
        started = true;
        Logs.d(TAG, "In-app billing " + (billingSupported ? "supported" : "not supported"));
    }

    /** Ends billing; a purchase still waiting is dropped without a callback. */
    public synchronized void dispose() {
        disposed = true;
        started = false;
        // The callback is dropped here, so a late activity result finds nothing pending and is not
        // answered.
        clearPending();
    }

    @Override
    public synchronized boolean isBillingSupported() {
        return billingSupported;
    }

    @Override
    public synchronized boolean isReady() {
        return started && !disposed && billingSupported;
    }

    @Override
    public synchronized boolean isBillingAvailable() {
        return isReady() && pendingCallback == null;
    }

    @Override
    public synchronized boolean isAsyncInProgress() {
        return pendingCallback != null;
    }

    @Override
    public void launchPurchaseFlow(String sku, String payload, int requestCode, ABSCallBack callback) {
        GoogleBillingResult failure;
        // The failure is answered outside the lock, so the callback may call back into the helper
        // without holding this monitor.
        synchronized (this) {
            failure = startPurchase(sku, payload, requestCode, callback);
        }
        if (failure != null) {
            Logs.e(TAG, "Purchase of " + sku + " not started: " + failure.getMessage());
            answer(callback, failure, null, requestCode);
        }
    }

    /** @return null once the purchase screen is started, else why it was not */
    private GoogleBillingResult startPurchase(String sku, String payload, int requestCode, ABSCallBack callback) {
        if (!isReady()) {
            return result(InAppBillingService.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
        // Only one purchase runs at a time. A second one gets RESULT_BUSY (-1008) and the first
        // keeps its slot.
        if (pendingCallback != null) {
            return result(RESULT_BUSY);
        }
        Bundle buy = InAppBillingService.getBuyIntent(InAppBillingService.API_VERSION,
                activity.getPackageName(), sku, InAppBillingService.ITEM_TYPE_INAPP, payload);
        // A reply without a response code counts as a bad response (-1002).
        int response = buy.getInt(InAppBillingService.RESPONSE_CODE, RESULT_BAD_RESPONSE);
        if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            return result(response);
        }
        Intent intent = buy.getParcelable(InAppBillingService.BUY_INTENT);
        if (intent == null) {
            return result(RESULT_BAD_RESPONSE);
        }
        // The purchase is recorded before the screen starts and cleared again if starting throws,
        // so no purchase stays busy forever.
        pendingCallback = callback;
        pendingRequestCode = requestCode;
        pendingSku = sku;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            clearPending();
            return new GoogleBillingResult(RESULT_SEND_INTENT_FAILED, describe(RESULT_SEND_INTENT_FAILED) + ": " + e.getMessage());
        }
        Logs.d(TAG, "Purchase of " + sku + " started, request " + requestCode);
        return null;
    }

    /**
     * Takes the answer of the purchase screen started by launchPurchaseFlow and calls that
     * purchase's callback with (GoogleBillingResult, GooglePurchase or null, Integer requestCode).
     *
     * @return true when the result was the waiting purchase's (and is consumed), false otherwise
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        ABSCallBack callback;
        String sku;
        synchronized (this) {
            // A result with another request code, or with nothing pending, is not this helper's;
            // the caller gets false and handles it.
            if (pendingCallback == null || requestCode != pendingRequestCode) {
                return false;
            }
            callback = pendingCallback;
            sku = pendingSku;
            // Pending state is cleared before answering, so the callback may launch the next
            // purchase at once.
            clearPending();
        }

        // Without a response code, a cancelled screen means the user cancelled (-1005), and
        // anything else is a bad response (-1002).
        int defaultResponse = resultCode == Activity.RESULT_CANCELED ? RESULT_USER_CANCELLED : RESULT_BAD_RESPONSE;
        int response = data == null ? defaultResponse
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, defaultResponse);
        // When Google Play says OK but the activity did not return RESULT_OK, the outcome counts
        // as unknown (-1006).
        if (response == InAppBillingService.BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
            response = RESULT_UNKNOWN_PURCHASE_RESPONSE;
        }
        if (response != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
            Logs.w(TAG, "Purchase of " + sku + " ended with response " + response);
            answer(callback, result(response), null, requestCode);
            return true;
        }

        // data is not null here, because a null data gives -1005 or -1002 above and never 0.
        GooglePurchase purchase = readPurchase(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA));
        if (purchase == null) {
            answer(callback, result(RESULT_BAD_RESPONSE), null, requestCode);
        } else {
            Logs.d(TAG, "Purchase of " + sku + " completed, order " + purchase.getOrderId());
            answer(callback, result(InAppBillingService.BILLING_RESPONSE_RESULT_OK), purchase, requestCode);
        }
        return true;
    }

    /** @return the purchase read from json, or null when it is missing or unreadable */
    private GooglePurchase readPurchase(String json) {
        if (json == null) {
            Logs.e(TAG, "Purchase answer without purchase data");
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            // If any of the three fields is missing, the purchase counts as unreadable and the
            // answer becomes a bad response.
            return new GooglePurchase(o.getString("orderId"), o.getInt("purchaseState"), o.getLong("purchaseTime"));
        } catch (JSONException e) {
            Logs.e(TAG, "Unreadable purchase data: " + e.getMessage());
            return null;
        }
    }

    /**
     * pendingRequestCode is left as it is, since it only matters while pendingCallback is set.
     */
    private void clearPending() {
        pendingCallback = null;
        pendingSku = null;
    }

    private static void answer(ABSCallBack callback, GoogleBillingResult result, GooglePurchase purchase, int requestCode) {
        if (callback != null) {
            callback.call(result, purchase, Integer.valueOf(requestCode));
        }
    }

    private static GoogleBillingResult result(int response) {
        return new GoogleBillingResult(response, describe(response));
    }

    /**
     * Codes 0 to 8 are Google Play's and the negative ones are this helper's. Any other code still
     * gets a text.
     */
    private static String describe(int response) {
        switch (response) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            case RESULT_BAD_RESPONSE: return "Bad response received";
            case RESULT_SEND_INTENT_FAILED: return "Send intent failed";
            case RESULT_USER_CANCELLED: return "User cancelled";
            case RESULT_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            case RESULT_BUSY: return "Another purchase is in progress";
            default: return "Unknown response " + response;
        }
    }
}
