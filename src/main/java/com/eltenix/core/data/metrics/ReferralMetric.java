/*
 * A metric with no parameters, sent under the code "rf".
 */
package com.eltenix.core.data.metrics;

public class ReferralMetric extends Metric {

    private static final long serialVersionUID = 1L;

    public ReferralMetric() {
        super("Referral", "rf");
    }
}
