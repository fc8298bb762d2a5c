package com.eltenix.core.data.metrics;

import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric sent under its code, with its parameters.
 */
public class Metric implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String metricName;
    private final String metricCode;
    /**
     * Read in toJSON and written in addParameter; both lock the metric, so the map is never read
     * while written.
     */
    private final HashMap<String, Object> parameters = new HashMap<>();

    public Metric(String metricName, String metricCode) {
        this.metricName = metricName;
        this.metricCode = metricCode;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getMetricCode() {
        return metricCode;
    }

    /**
     * Synchronized: DeviceInfo adds the advertising id from a background thread.
     */
    public synchronized void addParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public synchronized JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // On a failure the pairs put so far stay, and that partial object is returned.
            putDataProperties(json, parameters);
        } catch (JSONException e) {
            CoreLog.e("ElteNix", "", e);
        }
        return json;
    }

    /**
     * Puts each pair in the JSON; lists go out as JSON arrays, everything else as it is.
     */
    protected void putDataProperties(JSONObject json, HashMap<String, Object> properties) throws JSONException {
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Object value = property.getValue();
            // A list of [1, 2] goes out as the JSON array [1,2]; maps and other values are put as
            // they are.
            json.put(property.getKey(), value instanceof Collection ? new JSONArray((Collection<?>) value) : value);
        }
    }
}
