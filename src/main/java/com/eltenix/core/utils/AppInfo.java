package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.utils.log.CoreLog;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app's version name, or null when the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        // Any failure, not only an unknown package, is logged and read as null.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            CoreLog.e("ElteNix", "App version unknown", e);
            return null;
        }
    }
}
