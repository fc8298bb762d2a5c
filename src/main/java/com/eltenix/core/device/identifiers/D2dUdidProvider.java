/*
 * Returns a random UUID made once per install and kept in the app's private "ElteNix" preferences
 * under "udid"; clearing the app's data makes a new one.
 */
package com.eltenix.core.device.identifiers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class D2dUdidProvider {

    private static final String PREFERENCES = "ElteNix";
    private static final String UDID = "udid";

    private D2dUdidProvider() {
    }

    /**
     * A UUID made on the first call and kept in the app's preferences.
     */
    public static synchronized String getUdid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String udid = preferences.getString(UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences hold the value at once.
            // The method being synchronized keeps two concurrent first calls from making two
            // different ids.
            preferences.edit().putString(UDID, udid).apply();
        }
        return udid;
    }
}
