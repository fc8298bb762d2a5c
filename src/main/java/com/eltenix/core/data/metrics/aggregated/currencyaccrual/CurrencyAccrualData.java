/*
 * Holds a fixed amount, the unix time read from DeviceUtils when the instance is made, and a count
 * that starts at 1. Calling increment(2) on a new instance gives a count of 3; nothing here can
 * lower it.
 */
package com.eltenix.core.data.metrics.aggregated.currencyaccrual;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;

/**
 * One accrual amount at one time, with the number of times it was accrued.
 */
public class CurrencyAccrualData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final float amount;
    private final long timestamp;
    private int count = 1;

    public CurrencyAccrualData(float amount) {
        this.amount = amount;
        this.timestamp = DeviceUtils.getCurrentUnixTime();
    }

    public void increment(int times) {
        count += times;
    }

    public float getAmount() {
        return amount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }
}
