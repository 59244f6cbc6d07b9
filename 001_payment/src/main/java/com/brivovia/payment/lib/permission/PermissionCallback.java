package com.brivovia.payment.lib.permission;

import android.os.Bundle;

/**
 * The answer to a permission request, one call per permission: granted, denied (the system may
 * ask again) or forbidden (denied for good). onSuccess then gets every permission's code
 * (0 granted, -1 denied) once the request is answered.
 */
public abstract class PermissionCallback {

    /**
     * Empty by default, so a subclass overrides it only when it needs the combined codes of every
     * permission.
     */
    public void onSuccess(Bundle results) {
    }

    public abstract void onGranted(String permission);

    public abstract void onDenied(String permission);

    public abstract void onForbidden(String permission);
}
