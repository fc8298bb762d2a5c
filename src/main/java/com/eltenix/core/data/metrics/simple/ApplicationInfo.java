/*
 * Adds the context's package name and the version that AppInfo reads as parameters at
 * construction, for Metric.toJSON to write out.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.AppInfo;

/**
 * The app's package name and version, sent under "ai".
 */
public final class ApplicationInfo extends Metric {

    private static final long serialVersionUID = 1L;

    public ApplicationInfo(Context context) {
        super("Application Info", "ai");
        addParameter("packageName", context.getPackageName());
        addParameter("appVersion", AppInfo.getAppVersion(context));
    }
}
