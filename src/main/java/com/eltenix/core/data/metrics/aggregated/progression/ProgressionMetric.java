/*
 * Aggregated metric whose state is a list of progression names, under the code "pr". Merging
 * another metric appends all of its names, keeping duplicates. Its JSON is only an "entries" array
 * of the names, leaving out any parameters the base Metric would write.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The names of the progressions in course.
 */
public class ProgressionMetric extends AggregatedMetric<ProgressionMetric> {

    private static final long serialVersionUID = 1L;

    private ArrayList<String> names = new ArrayList<>();

    public ProgressionMetric() {
        super("Progression", "pr");
    }

    public boolean add(ProgressionMetric metric) {
        // addAll returns false when the other list is empty, so an empty merge is reported as
        // false just like a null entry in addEntry.
        return names.addAll(metric.names);
    }

    @Override
    public boolean addEntry(ProgressionMetric entry) {
        return entry != null && add(entry);
    }

    @Override
    public int size() {
        return names.size();
    }

    public void clear() {
        names.clear();
    }

    public ProgressionMetric copy() {
        ProgressionMetric copy = new ProgressionMetric();
        // The copy gets its own list, so clearing this metric afterwards leaves the copy's names
        // intact.
        copy.names.addAll(names);
        return copy;
    }

    public ArrayList<String> getNames() {
        // A new list each call, so changing the result never touches the held names.
        return new ArrayList<>(names);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("entries", new JSONArray(names));
        } catch (JSONException e) {
            CoreLog.e("ElteNix", "", e);
        }
        return result;
    }
}
