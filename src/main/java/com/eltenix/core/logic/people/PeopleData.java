package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * The player's profile changes that have not been sent yet.
 */
public class PeopleData implements Serializable {

    /**
     * Bumping this makes files saved with the older value unreadable by Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> changes = new HashMap<>();

    /**
     * Kept as the lower-case name, the form of the back end's profile.
     */
    public synchronized void setGender(Gender gender) {
        // Locale.US keeps the lower-casing the same whatever the device's language.
        changes.put("gender", gender.name().toLowerCase(Locale.US));
    }

    public synchronized void setAge(int age) {
        changes.put("age", age);
    }

    public synchronized boolean hasChanges() {
        return !changes.isEmpty();
    }

    /**
     * The pending changes as a metric, after which none are pending; null when there are none.
     */
    public synchronized PeopleMetric getMetric() {
        if (changes.isEmpty()) {
            return null;
        }
        PeopleMetric metric = new PeopleMetric(changes);
        // A new map rather than clear(), so the map handed to the metric is never touched here
        // again.
        changes = new HashMap<>();
        return metric;
    }
}
