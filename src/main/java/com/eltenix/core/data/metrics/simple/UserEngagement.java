package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

/**
 * The seconds a session was seen, sent under "ue".
 */
public final class UserEngagement extends Metric {

    private static final long serialVersionUID = 1L;

    public UserEngagement(long seconds) {
        super("User Engagement", "ue");
        // Sent under "length"; the value is not checked and goes out as given.
        addParameter("length", seconds);
    }
}
