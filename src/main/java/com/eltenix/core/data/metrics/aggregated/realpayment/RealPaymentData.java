/*
 * Holds one real-money purchase: an encoded payment id and currency code, the price, the creation
 * time and a lazily created map of extra record parameters. After construction only the parameter
 * map changes, through addRecordParameter or through the map that getRecordParameters returns.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.encoding.StringEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class RealPaymentData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String paymentId;
    private float inAppPrice;
    private String inAppCurrencyISOCode;
    private long timestamp;
    private HashMap<String, Object> recordParameters;

    /**
     * If an encoding call throws, the exception is logged and the fields not yet assigned keep
     * their defaults (null strings, zero price or timestamp, null map), but the object is still
     * built.
     */
    public RealPaymentData(String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
        try {
            this.paymentId = StringEncoder.encode(paymentId, "UTF-8");
            this.inAppPrice = inAppPrice;
            this.inAppCurrencyISOCode = StringEncoder.encode(inAppCurrencyISOCode, "UTF-8");

            this.timestamp = DeviceUtils.getCurrentUnixTime();
            this.recordParameters = new HashMap<String, Object>();
        } catch (Exception ex) {
            CoreLog.e("ElteNix", "", ex);
        }
    }

    public String getPaymentId() {
        return paymentId;
    }

    public float getInAppPrice() {
        return inAppPrice;
    }

    public String getInAppCurrencyISOCode() {
        return inAppCurrencyISOCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The null check covers a map left unset, as after a failed constructor. A repeated key
     * replaces the earlier value.
     */
    public void addRecordParameter(String key, Object value) {
        if (recordParameters == null) {
            recordParameters = new HashMap<String, Object>();
        }
        recordParameters.put(key, value);
    }

    /**
     * Returns the live map rather than a copy, so callers that change it change this record.
     */
    public HashMap<String, Object> getRecordParameters() {
        if (recordParameters == null) {
            recordParameters = new HashMap<String, Object>();
        }
        return recordParameters;
    }

}
