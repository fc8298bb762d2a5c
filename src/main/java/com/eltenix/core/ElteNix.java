package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.people.PeopleData;

/**
 * The library's entry point: an app starts it with its keys and reports through these calls. Calls
 * made before the start wait until it is done.
 */
public final class ElteNix {

    private static final String SDK_VERSION = "1.0.0";

    private ElteNix() {
    }

    public static void init(Context context, String appKey, String secretKey) {
        SDKClient.getInstance().init(context, appKey, secretKey);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The active user's profile, whose changes go out with the next batch; null until started.
     */
    public static PeopleData getActivePlayer() {
        SDKClient client = SDKClient.getInstance();
        return client.isInitialized() ? client.getUsersStorages().getActiveDataStorage().getPeople() : null;
    }

    public static void sendBufferedEvents() {
        SDKClient.getInstance().getDeferredQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().sendBufferedEvents();
            }
        });
    }
}
