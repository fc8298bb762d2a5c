package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One level's data, its plain metrics, and its aggregated metrics keyed by metric code.
 */
public class LevelStorage implements Serializable {

    private static final long serialVersionUID = 5L;

    private LevelData levelData;
    private final ArrayList<Metric> metrics = new ArrayList<>();
    private final HashMap<String, AggregatedMetric> aggregatedMetrics = new HashMap<>();

    public LevelStorage(int level, boolean isNew, HashMap<String, Integer> balance) {
        levelData = new LevelData(level, isNew);
        // The balance may be null; copy passes null and then replaces the level data.
        levelData.setBalance(balance);
    }

    /**
     * An aggregated metric is merged into the held one of its code; true once the metric is held.
     */
    @SuppressWarnings("unchecked")
    boolean addMetric(Metric metric) {
        if (metric instanceof AggregatedMetric) {
            // Keyed by code: the first metric of a code is held itself, later ones are merged into
            // it.
            AggregatedMetric held = aggregatedMetrics.get(metric.getMetricCode());
            if (held == null) {
                aggregatedMetrics.put(metric.getMetricCode(), (AggregatedMetric) metric);
            } else {
                // True is returned whatever addEntry answers.
                held.addEntry(metric);
            }
            return true;
        }
        // Plain metrics are kept in order, duplicates included.
        return metrics.add(metric);
    }

    boolean containsMetricCode(String code) {
        if (aggregatedMetrics.containsKey(code)) {
            return true;
        }
        for (Metric metric : metrics) {
            if (metric.getMetricCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    LevelData getLevelData() {
        return levelData;
    }

    ArrayList<Metric> getMetrics() {
        return metrics;
    }

    HashMap<String, AggregatedMetric> getAggregatedMetrics() {
        return aggregatedMetrics;
    }

    /**
     * Plain metrics, the entries of the aggregated ones, and one for a new level.
     */
    int getEventCount() {
        // Example: 3 plain metrics, a new level and aggregated metrics of 2 and 4 entries give 3 +
        // 1 + 2 + 4 = 10.
        int count = metrics.size() + (levelData.isNew() ? 1 : 0);
        for (AggregatedMetric metric : aggregatedMetrics.values()) {
            count += metric.size();
        }
        return count;
    }

    void reset() {
        // Only the counters are cleared; the metrics stay.
        levelData.clearCounters();
    }

    /**
     * The level's data copied, without its metrics.
     */
    LevelStorage copy() {
        // Built with isNew false and no balance, then given a copy of the level data; its metric
        // lists start empty.
        LevelStorage copy = new LevelStorage(levelData.getLevel(), false, null);
        copy.levelData = levelData.copy();
        return copy;
    }

    void addEarned(String currency, int amount) {
        levelData.addEarned(currency, amount);
    }

    void addSpent(String currency, int amount) {
        levelData.addSpent(currency, amount);
    }

    void addBought(String currency, int amount) {
        levelData.addBought(currency, amount);
    }
}
