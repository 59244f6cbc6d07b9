package com.brivovia.payment.lib.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the activity for runtime permissions. Permissions already granted are answered at once;
 * the others are requested from the system, whose answer reaches onResult (the activity reports
 * it to the SDK as a permission result).
 */
public class PermissionManager {

    /**
     * Passed to requestPermissions. onResult does not check it.
     */
    private static final int REQUEST_CODE = 0x5a;
    private static PermissionManager instance;

    private Activity activity;
    private PermissionCallback pending;

    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<String>();
        // Entries left at 0, which is PERMISSION_GRANTED, mark the permissions already held.
        int[] codes = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // checkSelfPermission exists from API 23 (Android M) on.
            if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permissions[i]);
                codes[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        if (missing.isEmpty()) {
            // When every permission is held, the callback is answered at once on this thread and
            // pending is left as it was.
            for (String permission : permissions) {
                callback.onGranted(permission);
            }
            callback.onSuccess(toBundle(permissions, codes));
            return;
        }
        this.activity = activity;
        // Replaces any earlier pending callback, which is then never answered.
        this.pending = callback;
        // Only the missing permissions are requested, so onResult and its bundle cover only those.
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * The system's answer: 0 is granted; a denial is forbidden when the system will not ask
     * again.
     */
    public void onResult(String[] permissions, int[] results) {
        PermissionCallback callback = pending;
        if (callback == null) {
            return;
        }
        // Cleared before the callbacks run, so a new request made from inside one of them is kept.
        pending = null;
        for (int i = 0; i < permissions.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted(permissions[i]);
            } else if (activity != null && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                callback.onDenied(permissions[i]);
            } else {
                callback.onForbidden(permissions[i]);
            }
        }
        callback.onSuccess(toBundle(permissions, results));
    }

    private static Bundle toBundle(String[] permissions, int[] codes) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < permissions.length; i++) {
            bundle.putInt(permissions[i], codes[i]);
        }
        return bundle;
    }
}
