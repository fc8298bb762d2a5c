/*
 * Builds a device-description metric with code "di" from Android system values and from hardware
 * identifiers supplied by helper classes. One constructor takes the advertising id directly. The
 * other requests the id from DeviceUtils through a listener. Both then call collectDeviceInfo,
 * which adds the screen, OS, manufacturer, model, time-zone and identifier parameters.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

import com.eltenix.core.device.identifiers.D2dUdidProvider;
import com.eltenix.core.device.identifiers.OdinProvider;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.AdvertiserIdListener;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.HardwareIds;

public final class DeviceInfo extends Metric {

    private static final long serialVersionUID = 3L;

    public DeviceInfo(Context context, String advertisingId) {
        super("Device Info", "di");
        addParameter("advertisingId", advertisingId);
        collectDeviceInfo(context);
    }

    public DeviceInfo(Context context) {
        super("Device Info", "di");
        // The advertising id is added only when it is non-null and non-empty, but the
        // limit-ad-tracking flag is added on every callback.
        DeviceUtils.getAdvertiserID(context, new AdvertiserIdListener() {

            @Override
            public void onAdvertiserIdReceived(String advertiserID, boolean isLimitAdTrackingEnabled) {
                if (advertiserID != null && !advertiserID.equals("")) {
                    addParameter("advertisingId", advertiserID);
                }
                addParameter("isLimitAdTrackingEnabled", isLimitAdTrackingEnabled);
            }
        });
        collectDeviceInfo(context);
    }

    private void collectDeviceInfo(Context context) {
        // Only the serial id, the Wi-Fi MAC and the IMEI are checked before being added;
        // androidId, odin, d2dUdid and the other values go to addParameter as returned.
        String serialId = DeviceUtils.getSerialId();
        if (serialId != null) {
            addParameter("serialId", serialId);
        }
        addParameter("deviceVersion", Build.VERSION.RELEASE);
        Point resolution = DeviceUtils.getScreenResolutionSorted(context);
        // The resolution is written as "XxY" from the returned point; e.g. x=1080 and y=1920 give
        // "1080x1920".
        addParameter("screenResolution", resolution.x + "x" + resolution.y);
        addParameter("screenDpi", DeviceUtils.getScreenDpi(context));
        addParameter("inch", DeviceUtils.getScreenInches(context));
        addParameter("deviceOS", "Android");

        // Any exception from reading the Wi-Fi MAC is swallowed, so the remaining parameters are
        // still collected. An empty result is not added.
        try {
            String mac_wifi = HardwareIds.getWifiMacAddress(context);
            if (!mac_wifi.equals("")) {
                addParameter("macWifi", mac_wifi);
            }
        } catch (Exception ignored) {
        }

        String imei = HardwareIds.getImei(context);
        if (imei != null && !imei.equals("")) {
            addParameter("imei", imei);
        }
        addParameter("androidId", DeviceUtils.getAndroidID(context));
        addParameter("odin", OdinProvider.getOdin(context));
        addParameter("d2dUdid", D2dUdidProvider.getUdid(context));
        addParameter("manufacturer", DeviceUtils.getManufacturer());
        addParameter("model", DeviceUtils.getModel());
        addParameter("timeZoneOffset", DeviceUtils.getTimeZoneOffset());
    }

}
