package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks Android for permissions and tells each request's PermissionDelegate how it ended.
 */
public class PermissionManager {

    private final Activity activity;
    /**
     * The delegates of the requests that wait for Android's answer, by request code.
     */
    private final SparseArray<PermissionDelegate> pendingDelegates = new SparseArray<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calls onPermissionGranted at once when every permission is held already; otherwise asks
     * Android, showing the rationale (if any) as a toast when Android says it should be shown.
     */
    public void requestPermissions(int requestCode, String[] permissions, PermissionDelegate delegate, @Nullable String rationale) {
        boolean allGranted = true;
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }

        if (allGranted) {
            delegate.onPermissionGranted();
            return;
        }

        if (rationale != null && showRationale) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }

        pendingDelegates.put(requestCode, delegate);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        PermissionDelegate delegate = pendingDelegates.get(requestCode);
        if (delegate == null) {
            return;
        }
        pendingDelegates.remove(requestCode);

        // An empty result means the request was interrupted, which counts as a denial.
        boolean allGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }

        if (allGranted) {
            delegate.onPermissionGranted();
        } else {
            delegate.onPermissionDenied();
        }
    }
}
