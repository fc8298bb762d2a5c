/*
 * Aggregates property updates into a list of PeopleEntry objects, starting from one entry built
 * from the constructor's map. Merging folds incoming data into the last entry, or appends after a
 * null-data entry. An incoming null-data entry acts as a reset that keeps only the cheater flag.
 * toJSON writes each entry's data with strings encoded and the "[eltenix_null]" marker turned into
 * JSON null, plus its timestamp and extras.
 */
package com.eltenix.core.data.metrics.aggregated.people;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleMetric extends AggregatedMetric {
    private CopyOnWriteArrayList<PeopleEntry> entries;

    @Override
    public boolean addEntry(Metric entry) {
        // The argument must be a PeopleMetric; any other Metric type fails the cast with
        // ClassCastException.
        return merge((PeopleMetric) entry);
    }

    @Override
    public int size() {
        return entries.size();
    }

    public PeopleMetric(HashMap<String, Object> data) {
        super("People", "pl");
        this.entries = new CopyOnWriteArrayList<>();
        this.entries.add(new PeopleEntry(data));
    }

    public boolean merge(PeopleMetric secondMetric) {
        if (secondMetric != null) {
            for (PeopleEntry entry : secondMetric.entries) {
                // The list is never empty here: the constructor adds one entry, and a reset adds
                // one right after clearing.
                PeopleEntry currentEntry = this.entries.get(this.entries.size() - 1);
                // an entry without data resets the list, keeping only the cheater flag of the last entry
                if (entry.getData() == null) {
                    PeopleEntry cheater = null;
                    for (PeopleEntry existing : this.entries) {
                        cheater = existing.withCheaterOnly();
                    }
                    // After a reset the list is either the null-data entry alone or that entry
                    // followed by the cheater entry; in the second case the next incoming data
                    // merges into the cheater entry, since it is now last.
                    this.entries.clear();
                    this.entries.add(entry);
                    if (cheater != null) {
                        this.entries.add(cheater);
                    }
                } else if (currentEntry.getData() == null) {
                    // A null-data last entry is never written into; new data starts a fresh entry
                    // after it.
                    this.entries.add(entry);
                } else {
                    // Merging keeps the last entry's timestamp, and incoming keys overwrite
                    // existing ones, e.g. {level:3} then {level:4, vip:true} gives {level:4,
                    // vip:true}.
                    currentEntry.mergeData(entry.getData());
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void addRecordParameter(String key, Object value) {
        for (PeopleEntry entry : entries) {
            entry.putExtra(key, value);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            JSONArray entriesJSONArray = new JSONArray();
            for (PeopleEntry entry : this.entries) {
                JSONObject entryJSON = new JSONObject();
                if (entry.getData() == null) {
                    entryJSON.put("data", JSONObject.NULL);
                } else {
                    HashMap<String, Object> data = entry.getData();
                    HashMap<String, Object> dataUnion = new HashMap<>();
                    for (Map.Entry<String, Object> item : data.entrySet()) {
                        String key = StringEncoder.encode(item.getKey(), "UTF-8");
                        // A value equal to this marker becomes JSON null for that one key, whereas
                        // a null data map makes the whole data field null.
                        if (item.getValue().equals("[eltenix_null]")) {
                            dataUnion.put(key, JSONObject.NULL);
                        } else {
                            Object o = item.getValue();
                            if (o instanceof String) {
                                dataUnion.put(key, StringEncoder.encode((String) o, "UTF-8"));
                            } else if (o instanceof Collection<?>) {
                                // String elements of a collection are encoded one by one and other
                                // elements are kept, e.g. ["a", 1] becomes the encoded "a"
                                // followed by 1.
                                ArrayList<Object> objects = new ArrayList<>();
                                for (Object obj : (Collection<?>) o) {
                                    if (obj instanceof String) {
                                        objects.add(StringEncoder.encode((String) obj, "UTF-8"));
                                    } else {
                                        objects.add(obj);
                                    }
                                }
                                dataUnion.put(key, objects);
                            } else {
                                dataUnion.put(key, o);
                            }
                        }
                    }
                    JSONObject dataJSON = new JSONObject(dataUnion);
                    entryJSON.put("data", dataJSON);
                }
                entryJSON.put("timestamp", entry.getTimestamp());
                putDataProperties(entryJSON, entry.getExtras());

                entriesJSONArray.put(entryJSON);
            }
            result.put("entries", entriesJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
