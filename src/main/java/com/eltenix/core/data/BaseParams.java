/*
 * Builds the common request parameters: the app version and the SDK version, plus a config version
 * only when it is non-null and non-empty. They are held in a map and copied into a JSONObject by
 * toJson.
 */
package com.eltenix.core.data;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.utils.AppInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseParams {
    private HashMap<String, Object> params;

    public BaseParams(final Context context, final String config_version) {
        params = new HashMap<>();

        params.put("appVersion", AppInfo.getAppVersion(context));
        params.put("sdkVersion", ElteNix.getSdkVersion());
        // Leaving the key out keeps an empty config version from being sent as an empty
        // "configVersion" string.
        if (config_version != null && !config_version.equals("")) {
            params.put("configVersion", config_version);
        }
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
