/*
 * Base for the callbacks of one permission request: subclasses say what happens on a grant, and by
 * default a denial only logs.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.pelnenix.util.CCLogger;

/**
 * Hears how a permission request ended.
 */
public abstract class PermissionDelegate {

    private final Activity activity;
    private final String[] permissions;

    public PermissionDelegate(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public abstract void onPermissionGranted();

    /**
     * Logs each permission that the activity still lacks.
     */
    public void onPermissionDenied() {
        // Each permission is checked afresh rather than read from grant results, so only those
        // still missing are logged.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                CCLogger.error("PermissionDelegate", "Permission denied: " + permission);
            }
        }
    }
}
