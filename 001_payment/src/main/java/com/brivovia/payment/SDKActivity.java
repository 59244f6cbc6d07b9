package com.brivovia.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brivovia.payment.core.CoreDispatcher;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.face.IActivityControl;
import com.brivovia.payment.face.listener.CallbackListener;

/**
 * The SDK's own activity, which the game starts with the Intent it gets from the SDK's callback
 * (code 0, the Intent under "intent"). It hands the Intent's "data" bundle to the dispatcher and
 * reports its life to the listener the SDK sets: 1 started, 2 destroyed, 11 key, 12 configuration
 * changed, 13 activity result, 14 back, 15 permission result.
 */
public class SDKActivity extends Activity implements IActivityControl {

    private CallbackListener<Boolean, Bundle> listener;

    @Override
    public void setListener(CallbackListener<Boolean, Bundle> listener) {
        this.listener = listener;
    }

    /**
     * Events that come before setListener are dropped, not queued.
     */
    private void report(int action, Bundle param) {
        if (listener != null) {
            listener.callback(action, param);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the Intent carries no "data" bundle, getBundleExtra gives null and the dispatcher
        // receives null as the parameter.
        CoreDispatcher.getInstance().invoke(Commands.ActivityCallback,
                getIntent().getBundleExtra("data"), this, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        report(1, null);
    }

    @Override
    protected void onDestroy() {
        // This is reported before super.onDestroy, so the listener still sees a live activity.
        report(2, null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Bundle key = new Bundle();
        key.putInt("keyCode", keyCode);
        key.putParcelable("keyEvent", event);
        report(11, key);
        // The SDK handles back itself, so the key is not passed on to finish the activity.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        report(12, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle result = new Bundle();
        result.putInt("requestCode", requestCode);
        result.putInt("resultCode", resultCode);
        result.putParcelable("data", data);
        report(13, result);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity here. The listener decides what
        // back does.
        report(14, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Example: two permissions, the first granted and the second denied, give "A=0`B=-1".
        // Empty arrays give "".
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < permissions.length; i++) {
            if (i > 0) {
                result.append('`');
            }
            result.append(permissions[i]).append('=').append(grantResults[i] == PackageManager.PERMISSION_GRANTED ? "0" : "-1");
        }
        Bundle param = new Bundle();
        param.putString("result", result.toString());
        report(15, param);
    }
}
