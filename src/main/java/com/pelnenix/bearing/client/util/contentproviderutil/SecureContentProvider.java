package com.pelnenix.bearing.client.util.contentproviderutil;

import android.content.ContentProvider;

import com.pelnenix.util.CCLogger;

/**
 * A provider that serves only this app. Its subclasses check the calling package before each
 * operation.
 */
public abstract class SecureContentProvider extends ContentProvider {

    /**
     * Null is what Android answers for a call that came through no IPC, so it is allowed like the
     * app's own package.
     */
    public boolean verifyPackageIsAllowed(String callingPackage, String tag, String method) {
        if (callingPackage == null || callingPackage.equals(getContext().getPackageName())) {
            return true;
        }

        CCLogger.error(tag, method + " refused for package " + callingPackage);
        return false;
    }
}
