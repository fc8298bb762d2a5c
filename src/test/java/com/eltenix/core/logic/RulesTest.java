/*
 * Checks the data classes behind the calls without the back end's answers: the level map of
 * MetricsStorage, folding of PeopleMetric, the limits of CustomEventParams and merging of
 * CurrencyAccrualMetric. Only the first test starts the library; the others build metrics directly
 * and read their JSON.
 */
package com.eltenix.core.logic;

import com.eltenix.core.ElteNix;
import com.eltenix.core.LibraryTestCase;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.events.EventEntry;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the calls rest on: level keys and counters, profile folding, event parameter limits,
 * repeated accruals.
 */
public class RulesTest extends LibraryTestCase {

    @Test
    public void aLevelsCurrencyIsCountedOnTheNextLevelUntilReset() throws Exception {
        ElteNix.init(context, KEY, SECRET);
        MetricsStorage storage = new MetricsStorage(3);
        storage.addEarned(3, 5, "gold");
        storage.addSpent(3, 2, "gold");
        storage.addBought(3, 1, "gems");
        // Currency added at level 3 is expected under level 4 once setLevel moves there, leaving
        // one level and a size of 1.
        storage.setLevel(4, null, true);
        storage.addEarned(4, 1, "gold");

        JSONObject levels = storage.toJSON();
        assertEquals(1, levels.length());
        JSONObject level = levels.getJSONObject("4");
        assertEquals(5, level.getJSONObject("earned").getInt("gold"));
        assertEquals(2, level.getJSONObject("spent").getInt("gold"));
        assertEquals(1, level.getJSONObject("bought").getInt("gems"));
        assertEquals(1, storage.size());

        // The counters are cleared while the level key 4 stays.
        storage.resetLevels();
        assertFalse(storage.toJSON().getJSONObject("4").has("earned"));
    }

    @Test
    public void profileChangesFoldUntilAResetThatKeepsTheCheaterFlag() throws Exception {
        PeopleMetric metric = new PeopleMetric(data("age", 20));
        // Three changes fold into one entry; a merge with null data then starts a second entry
        // written with null data, and age 21 joins it together with the cheater flag, which
        // survives the reset.
        metric.merge(new PeopleMetric(data("gender", "male")));
        metric.merge(new PeopleMetric(data("cheater", true)));
        assertEquals(1, metric.size());

        metric.merge(new PeopleMetric(null));
        metric.merge(new PeopleMetric(data("age", 21)));

        JSONArray entries = metric.toJSON().getJSONArray("entries");
        assertEquals(2, entries.length());
        assertTrue(entries.getJSONObject(0).isNull("data"));
        JSONObject after = entries.getJSONObject(1).getJSONObject("data");
        assertEquals(2, after.length());
        assertTrue(after.getBoolean("cheater"));
        assertEquals(21, after.getInt("age"));
    }

    @Test
    public void eventParametersStopAtTheLimitAndIgnoreNullKeys() throws Exception {
        CustomEventParams params = new CustomEventParams();
        // Null keys are ignored; of the eleven named parameters only the first ten, p0 to p9, are
        // kept, so late is dropped.
        params.putInteger(null, 1);
        params.putString(null, "x");
        for (int i = 0; i < 10; i++) {
            params.putInteger("p" + i, i);
        }
        params.putString("late", "x");

        JSONObject values = new EventEntry(params, false).toJson().getJSONObject("params");
        assertEquals(10, values.length());
        assertTrue(values.has("p9"));
    }

    @Test
    public void aMergedAccrualKeepsItsRepeats() throws Exception {
        // repeated already holds two accruals of 2.5 gold; merged into a third, all are kept, so
        // the counts add up to 3.
        CurrencyAccrualMetric repeated = new CurrencyAccrualMetric(2.5f, "gold");
        repeated.addEntry(new CurrencyAccrualMetric(2.5f, "gold"));
        CurrencyAccrualMetric metric = new CurrencyAccrualMetric(2.5f, "gold");
        metric.addEntry(repeated);

        JSONArray entries = metric.toJSON().getJSONArray("entries").getJSONObject(0).getJSONArray("entries");
        int count = 0;
        for (int i = 0; i < entries.length(); i++) {
            count += entries.getJSONObject(i).getInt("count");
        }
        assertEquals(3, count);
    }

    private static HashMap<String, Object> data(String key, Object value) {
        HashMap<String, Object> data = new HashMap<>();
        data.put(key, value);
        return data;
    }
}
