// Stand-in for the Play Store's purchase screen (part of the in-app billing stand-in, see
// InAppBillingService): it shows nothing, answers the buy Intent it was started with on create
// and finishes.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = InAppBillingService.answer(getIntent());
        setResult(InAppBillingService.resultCode(data), data);
        finish();
    }
}
