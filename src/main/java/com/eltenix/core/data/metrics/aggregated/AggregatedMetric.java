package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric that gathers the entries of every metric of its code in a level.
 */
public abstract class AggregatedMetric<T extends Metric> extends Metric {

    private static final long serialVersionUID = 1L;

    protected AggregatedMetric(String metricName, String metricCode) {
        super(metricName, metricCode);
    }

    public abstract boolean addEntry(T entry);

    public abstract int size();

    public void addRecordParameter(String key, Object value) {
        addParameter(key, value);
    }

    protected void putDataProperties(JSONObject json, HashMap<String, Object> properties) throws JSONException {
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            json.put(property.getKey(), toJSONValue(property.getValue()));
        }
    }
}
