/*
 * Holds the back end's config. Until a config arrives, the session timeout is 60 and each event
 * limit is 10. The JSON constructor keeps the default for every key that is missing or not an int,
 * and reads the exclude array as metric codes that isAllowed rejects. getServerUrl is static and
 * is read on every post, so setting the system property redirects requests without a new config.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The back end's config: session timeout, event limits, metric codes not to send, config version.
 */
public class NetworkStorage implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String STORAGE_NAME = "NetworkStorage";

    private int sessionTimeout = 60;
    private int maxEventParams = 10;
    private int maxEventsCount = 10;
    private ArrayList<String> excluded = new ArrayList<>();
    private String configVersion;

    public NetworkStorage() {
    }

    public NetworkStorage(JSONObject config) {
        // With a null fallback, configVersion stays null when the key is absent.
        configVersion = config.optString("configVersion", null);
        sessionTimeout = config.optInt("sessionTimeout", sessionTimeout);
        maxEventParams = config.optInt("maxEventParams", maxEventParams);
        maxEventsCount = config.optInt("maxEventsCount", maxEventsCount);
        JSONArray exclude = config.optJSONArray("exclude");
        for (int i = 0; exclude != null && i < exclude.length(); i++) {
            // optString turns a non-string entry into its text, so an exclude of [5] blocks the
            // code "5".
            excluded.add(exclude.optString(i));
        }
    }

    /**
     * The back end's address: the system property "eltenix.server", else the public service.
     */
    public static String getServerUrl() {
        return System.getProperty("eltenix.server", "https://api.eltenix.com");
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public int getMaxEventParams() {
        return maxEventParams;
    }

    public int getMaxEventsCount() {
        return maxEventsCount;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public boolean isAllowed(Metric metric) {
        return !excluded.contains(metric.getMetricCode());
    }
}
