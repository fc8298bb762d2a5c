/*
 * Pairs the given user id and session id with the device id that DeviceUtils reads from the
 * context, all three added as parameters at construction.
 */
package com.eltenix.core.data.metrics.simple;

import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.utils.DeviceUtils;

/**
 * The user's id and session, sent under "ui".
 */
public final class UserInfo extends Metric {

    private static final long serialVersionUID = 1L;

    public UserInfo(Context context, String userId, long sessionId) {
        super("User Info", "ui");
        addParameter("userId", userId);
        addParameter("sessionId", sessionId);
        addParameter("deviceId", DeviceUtils.getDeviceId(context));
    }
}
