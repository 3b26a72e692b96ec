/*
 * Gives an activity one PermissionManager and routes Android's permission answers to it, so that
 * the delegate stored under a request code hears how that request ended.
 */
package com.pelnenix.bearing.client.util.permissions;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * An activity whose permission requests go through its PermissionManager.
 */
public class ManagedPermissionActivity extends FragmentActivity {

    private final PermissionManager permissionManager = new PermissionManager(this);

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code and grant results are passed on; the manager matches the code to
        // its waiting delegate.
        permissionManager.onRequestPermissionsResult(requestCode, grantResults);
    }
}
