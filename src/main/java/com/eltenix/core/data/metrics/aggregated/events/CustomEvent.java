/*
 * Holds custom-event occurrences grouped by event name, each as an EventEntry tagged with the
 * active session ID when it was created. Instances are merged with addEntry, and
 * addRecordParameter stamps a parameter on every entry held. toJSON writes one object per name
 * with its entries and their extras.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomEvent extends AggregatedMetric<CustomEvent> {
    private static final long serialVersionUID = 1L;
    private String eventName;
    /**
     * Keyed by event name; after merging it can hold names other than eventName, which only
     * reflects the name given at construction.
     */
    private HashMap<String, ArrayList<EventEntry>> entriesByName;

    public CustomEvent(String eventName, CustomEventParams params) {
        this(eventName, params, false);
    }

    /**
     * The public constructor always passes false for the cheater flag. Reading the session ID
     * requires SDKClient to already have an active data storage.
     */
    private CustomEvent(String eventName, CustomEventParams params, boolean isCheater) {
        super("Custom Event", "ce");
        this.eventName = eventName;
        EventEntry eventEntry = new EventEntry(params, isCheater);
        long sessionId = SDKClient.getInstance().getUsersStorages().getActiveDataStorage().getSessionId();
        eventEntry.putExtra("sessionId", sessionId);
        entriesByName = new HashMap<>();
        entriesByName.put(eventName, new ArrayList<EventEntry>());
        entriesByName.get(eventName).add(eventEntry);
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public boolean addEntry(CustomEvent entry) {
        if (entry != null) {
            for (Map.Entry<String, ArrayList<EventEntry>> secondEntry : entry.entriesByName.entrySet()) {
                if (entriesByName.get(secondEntry.getKey()) == null) {
                    // A new name adopts the other metric's list object itself, so later additions
                    // here also appear in that list.
                    entriesByName.put(secondEntry.getKey(), secondEntry.getValue());
                } else {
                    entriesByName.get(secondEntry.getKey()).addAll(secondEntry.getValue());
                }
            }
            // Returns false only for a null argument.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void addRecordParameter(String key, Object value) {
        // Applies to every entry currently held under every name; entries merged in afterwards do
        // not receive it.
        for (ArrayList<EventEntry> entries : entriesByName.values()) {
            for (EventEntry eventEntry : entries) {
                eventEntry.putExtra(key, value);
            }
        }
    }

    @Override
    public int size() {
        int size = 0;
        for (ArrayList<EventEntry> entries : entriesByName.values()) {
            size += entries.size();
        }
        return size;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            JSONArray entriesJSONArray = new JSONArray();
            for (Map.Entry<String, ArrayList<EventEntry>> e : entriesByName.entrySet()) {
                JSONObject entryJSON = new JSONObject();
                entryJSON.put("name", StringEncoder.encode(e.getKey(), "UTF-8"));
                JSONArray eventsJSONArray = new JSONArray();
                for (EventEntry eventEntry : e.getValue()) {
                    JSONObject eventEntryJSON = eventEntry.toJson();
                    // The entry's extras, including sessionId, are added to its JSON by the
                    // inherited putDataProperties.
                    putDataProperties(eventEntryJSON, eventEntry.getExtras());
                    eventsJSONArray.put(eventEntryJSON);
                }
                entryJSON.put("entries", eventsJSONArray);
                entriesJSONArray.put(entryJSON);
            }
            result.put("entries", entriesJSONArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
