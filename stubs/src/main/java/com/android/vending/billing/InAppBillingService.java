// Stand-in for Google Play's in-app billing service (the Play Store's billing API, version 3),
// which cannot be had here. It offers only what the payment SDK's InAppBillingHelper calls:
// whether in-app billing is supported, and a buy Intent for a sku with a developer payload.
//
// The buy Intent opens PurchaseActivity, the stand-in for the Play Store's purchase screen. It
// answers on create and finishes at once:
// - unpaid by default: the purchase comes back cancelled by the user, Activity.RESULT_CANCELED
//   with RESPONSE_CODE 1;
// - completed only after a test's own call to completeNextPurchase() (good for one purchase):
//   Activity.RESULT_OK with RESPONSE_CODE 0 and INAPP_PURCHASE_DATA, JSON text with a fresh
//   orderId, packageName, productId (the sku), purchaseTime, purchaseState 0 and
//   developerPayload (the payload given).
//
// Hand-off: the SDK starts the buy Intent with activity.startActivityForResult(intent,
// requestCode); the host activity forwards onActivityResult to the SDK, which gives it to
// InAppBillingHelper.handleActivityResult. Robolectric starts no activity by itself, so under
// Robolectric the test (or example) runs the purchase screen and returns its answer:
//
//   InAppBillingService.completeNextPurchase();          // leave out to have it cancelled
//   ... the page calls launchPurchaseFlow ...
//   Intent buy = shadowOf(host).getNextStartedActivityForResult().intent;
//   Activity screen = Robolectric.buildActivity(PurchaseActivity.class, buy).create().get();
//   shadowOf(host).receiveResult(buy, shadowOf(screen).getResultCode(),
//           shadowOf(screen).getResultIntent());
package com.android.vending.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class InAppBillingService {

    /** The billing API version this stand-in speaks. */
    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    /** Keys of the answers: the response code, the buy Intent, the purchase data (JSON text). */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    static final String EXTRA_PACKAGE = "packageName";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_PAYLOAD = "developerPayload";

    private static boolean completeNext;

    private InAppBillingService() {
    }

    /** Makes the next purchase complete (paid) instead of coming back cancelled. */
    public static synchronized void completeNextPurchase() {
        completeNext = true;
    }

    /** @return 0 when in-app items can be bought with this API version, else 3 (unavailable) */
    public static int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean supported = apiVersion >= API_VERSION && ITEM_TYPE_INAPP.equals(type)
                && packageName != null && packageName.length() > 0;
        return supported ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * @return a Bundle with RESPONSE_CODE and, when it is 0, BUY_INTENT: the Intent that opens the
     *         purchase screen for sku, to be started for a result
     */
    public static Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                      String developerPayload) {
        Bundle answer = new Bundle();
        int supported = isBillingSupported(apiVersion, packageName, type);
        if (supported != BILLING_RESPONSE_RESULT_OK) {
            answer.putInt(RESPONSE_CODE, supported);
            return answer;
        }
        if (sku == null || sku.length() == 0) {
            answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return answer;
        }
        Intent buy = new Intent();
        buy.setComponent(new ComponentName(packageName, PurchaseActivity.class.getName()));
        buy.putExtra(EXTRA_PACKAGE, packageName);
        buy.putExtra(EXTRA_SKU, sku);
        buy.putExtra(EXTRA_PAYLOAD, developerPayload);
        answer.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Play puts a PendingIntent here, to be started with startIntentSenderForResult; this stub
        // puts a plain Intent for PurchaseActivity, started with startActivityForResult.
        answer.putParcelable(BUY_INTENT, buy);
        return answer;
    }

    /** The purchase screen's answer to a buy Intent: an Activity result code and its data. */
    static synchronized Intent answer(Intent buy) {
        Intent data = new Intent();
        if (!completeNext) {
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            return data;
        }
        completeNext = false;
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA." + UUID.randomUUID());
            purchase.put("packageName", buy.getStringExtra(EXTRA_PACKAGE));
            purchase.put("productId", buy.getStringExtra(EXTRA_SKU));
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", buy.getStringExtra(EXTRA_PAYLOAD));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Unlike Play, the purchase data has no purchaseToken and no INAPP_DATA_SIGNATURE extra
        // comes with it.
        data.putExtra(INAPP_PURCHASE_DATA, purchase.toString());
        return data;
    }

    /** Activity result code for an answer: RESULT_OK when paid, RESULT_CANCELED otherwise. */
    static int resultCode(Intent data) {
        return data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED) == BILLING_RESPONSE_RESULT_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }
}
