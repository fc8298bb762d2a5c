package com.eltenix.core.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.eltenix.core.device.identifiers.D2dUdidProvider;
import com.eltenix.core.utils.log.CoreLog;

import java.lang.reflect.Method;
import java.util.TimeZone;

public final class DeviceUtils {

    /**
     * The advertising id last received from Google Play services; null until one arrives.
     */
    public static volatile String CurrentAdId;

    private DeviceUtils() {
    }

    public static long getCurrentUnixTime() {
        // Whole seconds, rounded down: 12999 ms gives 12.
        return System.currentTimeMillis() / 1000L;
    }

    public static String getAdvertiserID() {
        // Only the cached value; it does not ask Play services and stays null until a lookup has
        // succeeded.
        return CurrentAdId;
    }

    /**
     * Asks Google Play services for the advertising id on a background thread. The client is found
     * by reflection, so the library runs without Play services; the listener is always called, with
     * a null id when there is none.
     */
    public static void getAdvertiserID(final Context context, final AdvertiserIdListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                boolean limited = false;
                try {
                    Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    // A static method, hence the null target; it may block, which is why this runs
                    // off the caller's thread.
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    Method getId = info.getClass().getMethod("getId");
                    Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
                    id = (String) getId.invoke(info);
                    limited = (Boolean) isLimited.invoke(info);
                    // Cached only after both reads succeed, so a failed lookup keeps the previous
                    // id.
                    CurrentAdId = id;
                } catch (Exception e) {
                    CoreLog.d("ElteNix", "No advertising id: " + e);
                }
                // Outside the try, so the listener hears back on failure as well; it runs on this
                // thread, not the caller's.
                listener.onAdvertiserIdReceived(id, limited);
            }
        }, "ElteNix-AdId").start();
    }

    public static String getDeviceId(Context context) {
        return D2dUdidProvider.getUdid(context);
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressWarnings("deprecation")
    public static String getSerialId() {
        return Build.SERIAL;
    }

    /**
     * The screen size in pixels, the smaller side first.
     */
    public static Point getScreenResolutionSorted(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Sorted so orientation does not matter: 1920x1080 and 1080x1920 both give (1080, 1920).
        return new Point(Math.min(metrics.widthPixels, metrics.heightPixels),
                Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    public static int getScreenDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static double getScreenInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // xdpi and ydpi are physical pixels per inch on each axis: 1080 px at 400 dpi is 2.7 in,
        // 1920 px is 4.8 in, so the diagonal is about 5.51 in.
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * The offset of the device's time zone from UTC now, in seconds.
     */
    public static int getTimeZoneOffset() {
        // The offset at this instant, so daylight saving is included; UTC+5:30 gives 19800, and
        // zones west of UTC give negative values.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
}
