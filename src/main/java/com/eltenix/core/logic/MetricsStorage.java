/*
 * Collects metrics per game level for one batch and turns them into JSON. Levels sit in a map
 * keyed by the level number as a string, each a LevelStorage with its LevelData. setLevel also
 * creates the entry for the next level, which is where addEarned, addSpent and addBought book
 * their amounts. addMetricWithKeys filters metrics through the NetworkStorage and counts those
 * accepted. toJSON walks every level that has events. copyLevelsAbove and absorbPeopleData move
 * data between storages.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.utils.encoding.StringEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetricsStorage implements Serializable {

    public static final String NAME = "MetricsStorage";

    private static final long serialVersionUID = 5L;

    private String userId;
    private String prevUserId;

    // map level->LevelStorage
    private HashMap<String, LevelStorage> levels = new HashMap<String, LevelStorage>();

    /**
     * Counts the metrics accepted by addMetricWithKeys plus each setLevel call with start true;
     * size reports it.
     */
    private int eventCount = 0;

    /**
     * After construction levels 1 and 2 exist, so the adders can be used for level 1 at once.
     */
    public MetricsStorage() {
        setLevel(1, null, false);
    }

    /**
     * The no-arg constructor runs first, so new MetricsStorage(5) holds keys 1, 2, 5 and 6.
     */
    public MetricsStorage(int level) {
        this();
        setLevel(level, null, false);
    }

    synchronized boolean addMetric(int level, Metric metric) {
        return addMetricWithKeys(level, metric, null);
    }

    /**
     * Keys are encoded and attached as an "inProgress" parameter before the network check, so a
     * rejected metric still carries them. Aggregated metrics put them on every record; other
     * metrics take them as one parameter. Returns false for a null metric, when there is no
     * NetworkStorage or it rejects the metric, or when the level storage refuses the metric.
     */
    synchronized boolean addMetricWithKeys(int level, Metric metric, ArrayList<String> keys) {
        boolean res = false;
        if (metric == null) {
            return res;
        }

        if (keys != null && keys.size() > 0) {
            ArrayList<String> encodedKeys = new ArrayList<String>();
            for (String key : keys) {
                encodedKeys.add(StringEncoder.encode(key, "UTF-8"));
            }

            if (metric instanceof AggregatedMetric) {
                ((AggregatedMetric) metric).addRecordParameter("inProgress", encodedKeys);
            } else {
                metric.addParameter("inProgress", encodedKeys);
            }
        }

        NetworkStorage ns = SDKClient.getInstance().getNetworkStorage();
        if (ns == null || !ns.isAllowed(metric)) {
            return res;
        }

        String key = String.valueOf(level);
        // A level not yet known gets a LevelStorage that is not marked new and has no balance.
        if (levels.get(key) == null) {
            levels.put(String.valueOf(level), new LevelStorage(level, false, null));
        }
        res = levels.get(key).addMetric(metric);
        boolean custom = metric instanceof CustomEvent;
        CoreLog.i("ElteNix", res ? "Event Add: " + metric.getMetricName() + (custom ? " '" + ((CustomEvent) metric).getEventName() + "'" : "")
                : "Failed add " + metric.getMetricName() + " event");

        if (res) {
            eventCount++;
        }
        return res;
    }

    boolean containsMetricCode(String code) {
        for (Map.Entry<String, LevelStorage> levelEntry : levels.entrySet()) {
            if (levelEntry.getValue().containsMetricCode(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each level key to an object with timestamp, sessionId, balance, earned, spent, bought
     * and events, each present only when non-empty. Events are grouped by metric code: plain
     * metrics as an array of their JSON, aggregated metrics as the "entries" value of their JSON.
     * Levels with an event count of zero are skipped even if they hold counters. An exception ends
     * the walk, and the levels built so far are returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            //for each level
            for (Map.Entry<String, LevelStorage> levelEntry : levels.entrySet()) {
                LevelData levelData = levelEntry.getValue().getLevelData();
                ArrayList<Metric> events = levelEntry.getValue().getMetrics();
                HashMap<String, AggregatedMetric> aggregatedMetrics = levelEntry.getValue().getAggregatedMetrics();
                if (levelEntry.getValue().getEventCount() == 0) {
                    //skip this level
                    continue;
                }

                //user json object
                JSONObject user = new JSONObject();
                putLevelData(user, levelData);

                //events json objects
                JSONObject eventsJSON = new JSONObject();

                if (events.size() > 0) {
                    for (Metric e : events) {

                        if (!eventsJSON.has(e.getMetricCode())) {
                            eventsJSON.put(e.getMetricCode(), new JSONArray());
                        }

                        eventsJSON.getJSONArray(e.getMetricCode()).put(e.toJSON());
                    }
                }
                if (aggregatedMetrics.size() > 0) {
                    for (Map.Entry<String, AggregatedMetric> aggregated : aggregatedMetrics.entrySet()) {
                        AggregatedMetric value = aggregated.getValue();
                        // A code already filled by plain metrics is not overwritten by an
                        // aggregated metric with the same code.
                        if (!eventsJSON.has(value.getMetricCode())) {
                            eventsJSON.put(value.getMetricCode(), value.toJSON().get("entries"));
                        }
                    }
                }
                if (eventsJSON.length() > 0) {
                    user.put("events", eventsJSON);
                }

                // A level with no level timestamp and no events leaves user empty and is omitted.
                if (user.length() > 0) {
                    json.put(String.valueOf(levelEntry.getKey()), user);
                }

            }

        } catch (Exception e) {
            CoreLog.e("MetricsStorage", "", e);
        }

        return json;
    }

    private void putLevelData(JSONObject user, LevelData levelData) throws Exception {
        // Level data with a zero timestamp, meaning never marked new or freshly copied, is left
        // out entirely, counters included. sessionId is written only when non-zero, and currency
        // names are encoded as keys.
        if (levelData.getTimestamp() == 0) {
            return;
        }

        user.put("timestamp", levelData.getTimestamp());
        if (levelData.getSessionId() != 0) {
            user.put("sessionId", levelData.getSessionId());
        }

        if (levelData.getBalance().size() > 0) {
            JSONObject levelCounter = new JSONObject();
            for (Map.Entry<String, Integer> e : levelData.getBalance().entrySet()) {
                levelCounter.put(StringEncoder.encode(e.getKey(), "UTF-8"), e.getValue());
            }
            user.put("balance", levelCounter);
        }

        if (levelData.getEarned().size() > 0) {
            JSONObject earned = new JSONObject();
            for (Map.Entry<String, Integer> e : levelData.getEarned().entrySet()) {
                earned.put(StringEncoder.encode(e.getKey(), "UTF-8"), e.getValue());
            }
            user.put("earned", earned);
        }

        if (levelData.getSpent().size() > 0) {
            JSONObject spent = new JSONObject();
            for (Map.Entry<String, Integer> e : levelData.getSpent().entrySet()) {
                spent.put(StringEncoder.encode(e.getKey(), "UTF-8"), e.getValue());
            }
            user.put("spent", spent);
        }

        if (levelData.getBought().size() > 0) {
            JSONObject bought = new JSONObject();
            for (Map.Entry<String, Integer> e : levelData.getBought().entrySet()) {
                bought.put(StringEncoder.encode(e.getKey(), "UTF-8"), e.getValue());
            }
            user.put("bought", bought);
        }
    }

    /**
     * Returns the event counter, not the number of levels or records.
     */
    public synchronized int size() {
        return eventCount;
    }

    /**
     * Resets each LevelStorage but keeps the level keys.
     */
    void resetLevels() {
        for (LevelStorage value : levels.values()) {
            value.reset();
        }
    }

    /**
     * For a level already present, setNew takes effect only the first time start is true, and
     * setBalance ignores a null balance. E.g. setLevel(3, {gold:10}, true) on a fresh storage
     * creates level 3 as new plus level 4, and raises eventCount by one.
     */
    public void setLevel(int level, HashMap<String, Integer> balance, boolean start) {
        String levelKey = String.valueOf(level);
        String nextLevelKey = String.valueOf(level + 1);
        if (!levels.containsKey(levelKey)) {
            levels.put(levelKey, new LevelStorage(level, start, balance));
        } else {
            levels.get(levelKey).getLevelData().setNew(start);
            levels.get(levelKey).getLevelData().setBalance(balance);
        }
        if (!levels.containsKey(nextLevelKey)) {
            levels.put(nextLevelKey, new LevelStorage(level + 1, false, null));
        }

        if (start) {
            eventCount++;
        }
    }

    /**
     * The amount goes to level+1; that entry must already exist, as created by setLevel(level, …),
     * or get returns null and the call throws a NullPointerException. addSpent and addBought have
     * the same requirement.
     */
    void addEarned(int level, int amount, String currency) {
        String nextLevelKey = String.valueOf(level + 1);
        levels.get(nextLevelKey).addEarned(currency, amount);
    }

    void addSpent(int level, int amount, String currency) {

        String nextLevelKey = String.valueOf(level + 1);
        levels.get(nextLevelKey).addSpent(currency, amount);

    }

    void addBought(int level, int amount, String currency) {
        String nextLevelKey = String.valueOf(level + 1);
        levels.get(nextLevelKey).addBought(currency, amount);

    }

    /**
     * Copies each level of metrics whose number is greater than level into this storage under the
     * same key, replacing any entry there; e.g. with level 3, keys 4 and 5 are copied but 3 is
     * not.
     */
    void copyLevelsAbove(int level, MetricsStorage metrics) {
        for (Map.Entry<String, LevelStorage> next : metrics.levels.entrySet()) {
            if (next.getValue().getLevelData().getLevel() > level) {
                LevelStorage copy = next.getValue().copy();
                levels.put(next.getKey(), copy);
            }
        }
    }

    @Override
    public String toString() {
        return "MetricsStorage{" +
                "userMetrics=" + levels +
                '}';
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    /**
     * Moves the "pl" aggregated metric of each source level into the matching level here and
     * removes it from the source. A missing level is created here first. An existing "pl" here is
     * merged with the source metric; otherwise the source metric is added as is. A source without
     * any "pl" code is left untouched.
     */
    public void absorbPeopleData(MetricsStorage source) {
        if (source.containsMetricCode("pl")) {
            for (Map.Entry<String, LevelStorage> entry : source.levels.entrySet()) {
                String levelKey = entry.getKey();
                LevelStorage srcLevel = entry.getValue();
                PeopleMetric pm = (PeopleMetric) srcLevel.getAggregatedMetrics().get("pl");
                if (pm != null) {
                    srcLevel.getAggregatedMetrics().remove("pl");
                    LevelStorage val = levels.get(levelKey);
                    if (val == null) {
                        val = new LevelStorage(srcLevel.getLevelData().getLevel(), false, null);
                        levels.put(levelKey, val);
                    }
                    if (!val.getAggregatedMetrics().containsKey("pl")) {
                        val.addMetric(pm);
                    } else {
                        ((PeopleMetric) val.getAggregatedMetrics().get("pl")).merge(pm);
                    }
                }
            }
        }
    }

}
