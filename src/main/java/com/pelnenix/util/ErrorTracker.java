package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the build facts that the manifest carries as application meta-data.
 */
public class ErrorTracker {

    /**
     * @return The manifest's "build_version" meta-data value, or null if it has none
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData == null ? null : applicationInfo.metaData.getString("build_version");
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error("ErrorTracker", "loadBuildVersionFromBundle", "Unable to read the application meta-data", e);
            return null;
        }
    }
}
