/*
 * Aggregates real-money payments under string keys so several payments travel as one metric. Each
 * new instance holds a single RealPaymentData under its key, tagged with the active storage's
 * session time. addEntry merges another instance's lists into this one. toJSON writes one object
 * per key with its list of entries. Parameters added through addRecordParameter go to every stored
 * record.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.data.metrics.aggregated.AggregatedMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.StringEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RealPaymentMetric extends AggregatedMetric<RealPaymentMetric> {

    private static final long serialVersionUID = 1L;

    /**
     * Maps each key to its payment records. The lists are copy-on-write, so the loops in toJSON
     * and addRecordParameter iterate over a snapshot of each list.
     */
    private HashMap<String, CopyOnWriteArrayList<RealPaymentData>> entriesByKey;

    public RealPaymentMetric(String key, String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
        super("Real payment", "rp");

        RealPaymentData rpd = new RealPaymentData(paymentId, inAppPrice, inAppCurrencyISOCode);
        // The session time is read from SDKClient's active data storage at construction, so the
        // record carries the session current when the payment is created.
        rpd.addRecordParameter("sessionId",
                SDKClient.getInstance().getUsersStorages().getActiveDataStorage().getSessionTime());

        entriesByKey = new HashMap<String, CopyOnWriteArrayList<RealPaymentData>>();
        entriesByKey.put(key, new CopyOnWriteArrayList<RealPaymentData>());
        entriesByKey.get(key).add(rpd);
    }

    @Override
    public boolean addEntry(RealPaymentMetric rpm) {
        if (rpm != null) {
            for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> next : rpm.entriesByKey.entrySet()) {
                String key = next.getKey();
                if (entriesByKey.get(key) == null) {
                    entriesByKey.put(key, new CopyOnWriteArrayList<RealPaymentData>());
                }
                entriesByKey.get(key).addAll(next.getValue());
            }
        }
        return false;
    }

    @Override
    public void addRecordParameter(String key, Object value) {
        for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> next : entriesByKey.entrySet()) {
            for (RealPaymentData rpd : next.getValue()) {
                rpd.addRecordParameter(key, value);
            }
        }
    }

    @Override
    public int size() {
        int size = 0;
        for (CopyOnWriteArrayList<RealPaymentData> records : entriesByKey.values()) {
            size += records.size();
        }
        return size;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (Map.Entry<String, CopyOnWriteArrayList<RealPaymentData>> entry : entriesByKey.entrySet()) {
                JSONObject o = new JSONObject();
                o.put("name", StringEncoder.encode(entry.getKey(), "UTF-8"));
                JSONArray array = new JSONArray();
                for (RealPaymentData rpd : entry.getValue()) {
                    JSONObject ev = new JSONObject();

                    ev.put("orderId", rpd.getPaymentId());
                    ev.put("price", rpd.getInAppPrice());
                    ev.put("currencyCode", rpd.getInAppCurrencyISOCode());
                    ev.put("timestamp", rpd.getTimestamp());
                    // Record parameters such as sessionId are merged into the entry object by the
                    // inherited helper.
                    putDataProperties(ev, rpd.getRecordParameters());
                    array.put(ev);
                }
                o.put("entries", array);
                arr.put(o);
            }
            json.put("entries", arr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

}
