/*
 * Stand-in for Google Play services' advertising id client, which is not available here. It is not
 * the real library: it keeps one random id per app in the app's preferences and never limits ad
 * tracking. The library finds it by reflection, as it would find the real one.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("AdvertisingIdClient", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = preferences.getString("adId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("adId", id).commit();
            }
            return new Info(id);
        }
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Always false in this stub, unlike the real client, which reports the user's ad tracking
         * setting.
         */
        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
