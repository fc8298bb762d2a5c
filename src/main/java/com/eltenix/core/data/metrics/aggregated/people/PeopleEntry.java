/*
 * Holds one batch of key-value properties, the time the object was created and a separate map of
 * extras. PeopleMetric merges these entries and treats a null data map as a reset marker.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class PeopleEntry implements Serializable {
    private static final long serialVersionUID = 0L;

    private HashMap<String, Object> data;
    private HashMap<String, Object> extras;
    private long timestamp;

    public PeopleEntry(HashMap<String, Object> data) {
        // The caller's map is kept, not copied, so later changes to it show up here and mergeData
        // writes into it.
        this.data = data;
        timestamp = DeviceUtils.getCurrentUnixTime();
        this.extras = new HashMap<>();
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public void mergeData(HashMap<String, Object> data) {
        if (data == null) {
            // Passing null clears data entirely instead of merging nothing.
            this.data = null;
        } else {
            this.data.putAll(data);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public PeopleEntry withCheaterOnly() {
        if (this.data != null) {
            // The result holds only the cheater key, or nothing if it is absent, and gets a fresh
            // timestamp from its own constructor.
            HashMap<String, Object> data = new HashMap<>();
            if (this.data.get("cheater") != null) {
                data.put("cheater", this.data.get("cheater"));
            }
            return new PeopleEntry(data);
        }
        return null;
    }

    public void putExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        this.extras.put(key, value);
    }

    public HashMap<String, Object> getExtras() {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        return this.extras;
    }

}
