package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One occurrence of a custom event: its time, its parameters and the extras added on tracking.
 */
public class EventEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CustomEventParams params;
    private final boolean isCheater;
    private final long timestamp;
    private final HashMap<String, Object> extras = new HashMap<>();

    public EventEntry(CustomEventParams params, boolean isCheater) {
        this.params = params;
        this.isCheater = isCheater;
        // The time of making the entry, not of sending it.
        this.timestamp = DeviceUtils.getCurrentUnixTime();
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    /**
     * The time and, when there are any, the parameters; the extras are added by the metric.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        // The cheater key is left out unless set, never sent as false.
        if (isCheater) {
            json.put("cheater", true);
        }
        if (params != null) {
            // Numbers first, then strings, then longs over them: on a shared key a long wins over
            // a string, a string over a number.
            HashMap<String, Object> values = new HashMap<String, Object>(params.getNumberParams());
            values.putAll(params.getStringParams());
            values.putAll(params.getLongParams());
            json.put("params", new JSONObject(values));
        }
        return json;
    }
}
