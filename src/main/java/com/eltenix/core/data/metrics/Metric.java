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
            for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
                json.put(parameter.getKey(), toJSONValue(parameter.getValue()));
            }
        } catch (JSONException e) {
            CoreLog.e("ElteNix", "", e);
        }
        return json;
    }

    /**
     * Lists go out as JSON arrays, everything else as it is.
     */
    protected static Object toJSONValue(Object value) {
        return value instanceof Collection ? new JSONArray((Collection<?>) value) : value;
    }
}
