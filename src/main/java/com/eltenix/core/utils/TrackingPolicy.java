/*
 * Tells the first launch of an install from later ones with one boolean in the app's private
 * ElteNix preferences.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class TrackingPolicy {

    private static final String PREFERENCES = "ElteNix";
    private static final String LAUNCHED = "launched";

    private TrackingPolicy() {
    }

    /**
     * True once per install: the first call marks the app as launched.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences.getBoolean(LAUNCHED, false)) {
            return false;
        }
        // The in-memory preferences see the flag at once, though apply writes it later, so a
        // second call in the same process answers false.
        preferences.edit().putBoolean(LAUNCHED, true).apply();
        return true;
    }
}
