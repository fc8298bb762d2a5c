package com.eltenix.core.data.metrics.aggregated;

import com.eltenix.core.data.metrics.Metric;

/**
 * A metric that gathers the entries of every metric of its code in a level.
 */
public abstract class AggregatedMetric<T extends Metric> extends Metric {

    private static final long serialVersionUID = 1L;

    protected AggregatedMetric(String metricName, String metricCode) {
        super(metricName, metricCode);
    }

    /**
     * Merges a later metric of the same code into this one; LevelStorage calls it once a code is
     * held.
     */
    public abstract boolean addEntry(T entry);

    /**
     * The number of entries, each counted as an event of the level.
     */
    public abstract int size();

    public void addRecordParameter(String key, Object value) {
        addParameter(key, value);
    }
}
