/*
 * Reads the Wi-Fi MAC address and the IMEI, each behind a runtime permission check done by the
 * private granted helper, and answers null instead of throwing whenever the permission or the
 * system service is missing.
 */
package com.eltenix.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class HardwareIds {

    private HardwareIds() {
    }

    /**
     * The Wi-Fi MAC address; null without the ACCESS_WIFI_STATE permission.
     */
    public static String getWifiMacAddress(Context context) {
        if (!granted(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return null;
        }
        // The Wi-Fi service comes from the application context; a null manager gives null rather
        // than a failing call on it.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
    }

    /**
     * The IMEI; null without the READ_PHONE_STATE permission or where the system withholds it.
     */
    public static String getImei(Context context) {
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        // A granted permission is not always enough, so a SecurityException from getDeviceId is
        // also turned into null.
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephony == null ? null : telephony.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    private static boolean granted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
