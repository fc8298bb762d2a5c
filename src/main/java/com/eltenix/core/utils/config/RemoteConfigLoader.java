package com.eltenix.core.utils.config;

import com.eltenix.core.data.BaseParams;
import com.eltenix.core.logic.MetricsSender;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the back end for the config and the active user's profile.
 */
public class RemoteConfigLoader {

    private static final RemoteConfigLoader INSTANCE = new RemoteConfigLoader();

    public static RemoteConfigLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Posts to /config on a background thread; the listener gets the answer, and is not called when
     * there is none.
     */
    public void load(final RemoteConfigListener listener) {
        SDKClient client = SDKClient.getInstance();
        NetworkStorage config = client.getNetworkStorage();
        // Built on the calling thread before the request starts, so it carries the user active at
        // the time of the call; without network storage the config version goes as null.
        final JSONObject body = new BaseParams(client.getContext(), config == null ? null : config.getConfigVersion()).toJson();
        try {
            // The active user's id goes along so the answer can carry that user's profile.
            body.put("userId", client.getUsersStorages().getActiveDataStorage().getUserId());
        } catch (JSONException e) {
            // A failed put still sends the body, only without userId.
            CoreLog.e("ElteNix", "", e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing answer is only logged; nothing here tries again.
                JSONObject answer = MetricsSender.post("/config", body);
                if (answer != null) {
                    listener.onLoaded(answer);
                } else {
                    CoreLog.i("ElteNix", "No config from the server");
                }
            }
        }, "ElteNix-Config").start();
    }
}
