/*
 * Accumulates currency accruals grouped by currency name, where each record carries an amount, a
 * timestamp and a repeat count. A metric starts from a single accrual, and further metrics are
 * folded in with addEntry. toJSON then emits one object per name with its list of records. Repeats
 * with equal amount and timestamp collapse into one record with a higher count, so size counts
 * distinct records rather than accrual calls.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CurrencyAccrualMetric extends AggregatedMetric<CurrencyAccrualMetric> {
    private static final long serialVersionUID = 5L;
    /**
     * Maps each name to its records; the lists are copy-on-write, so iterating one while it is
     * appended to does not throw ConcurrentModificationException.
     */
    private HashMap<String, CopyOnWriteArrayList<CurrencyAccrualData>> accruals;

    public CurrencyAccrualMetric() {
        super("Currency Accrual", "ca");
    }

    /**
     * Seeds the map with one list holding a single record for this name; of the two constructors,
     * only this one creates the map.
     */
    public CurrencyAccrualMetric(float amount, String name) {
        super("Currency Accrual", "ca");
        this.accruals = new HashMap<>();
        accruals.put(name, new CopyOnWriteArrayList<CurrencyAccrualData>());
        accruals.get(name).add(new CurrencyAccrualData(amount));
    }

    @Override
    public int size() {
        // Sums record counts across names, e.g. "gold" with 2 records and "gems" with 1 gives 3,
        // whatever each record's repeat count is.
        int size = 0;
        for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> entry : accruals.entrySet()) {
            size += entry.getValue().size();
        }
        return size;
    }

    @Override
    public boolean addEntry(CurrencyAccrualMetric entry) {
        if (entry != null) {
            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> secondEntry : entry.accruals.entrySet()) {
                String name = secondEntry.getKey();
                // A name not yet present takes all incoming records as they are, without the
                // duplicate check, since there is nothing to match against.
                if (accruals.get(name) == null) {
                    accruals.put(name, new CopyOnWriteArrayList<CurrencyAccrualData>());
                    accruals.get(name).addAll(secondEntry.getValue());
                } else {
                    // accruals with the same amount and timestamp are counted instead of added again
                    for (CurrencyAccrualData secondData : secondEntry.getValue()) {
                        boolean hasOccurrence = false;
                        for (CurrencyAccrualData accrualData : accruals.get(name)) {
                            if (accrualData.getAmount() == secondData.getAmount() && accrualData.getTimestamp() == secondData.getTimestamp()) {
                                hasOccurrence = true;
                                // A match passes the incoming count to increment on the existing
                                // record, and the break ensures that count is applied to only one
                                // record.
                                accrualData.increment(secondData.getCount());
                                break;
                            }
                        }
                        if (!hasOccurrence) {
                            accruals.get(name).add(secondData);
                        }
                    }
                }
            }

        }
        return false;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            JSONArray entriesJSONArray = new JSONArray();
            for (Map.Entry<String, CopyOnWriteArrayList<CurrencyAccrualData>> entry : this.accruals.entrySet()) {
                JSONObject entryJSON = new JSONObject();
                JSONArray data = new JSONArray();
                // The name is passed through StringEncoder with UTF-8; an exception anywhere
                // leaves result empty, because "entries" is only put after every name is built.
                entryJSON.put("name", StringEncoder.encode(entry.getKey(), "UTF-8"));
                for (CurrencyAccrualData entryData : entry.getValue()) {
                    JSONObject dataJSON = new JSONObject();
                    // The reported amount is the per-record amount times its count, e.g. 2.5
                    // accrued 3 times is sent as 7.5 with count 3.
                    dataJSON.put("amount", entryData.getAmount() * entryData.getCount());
                    dataJSON.put("timestamp", entryData.getTimestamp());
                    dataJSON.put("count", entryData.getCount());
                    data.put(dataJSON);
                }
                entryJSON.put("entries", data);
                entriesJSONArray.put(entryJSON);
            }
            result.put("entries", entriesJSONArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
