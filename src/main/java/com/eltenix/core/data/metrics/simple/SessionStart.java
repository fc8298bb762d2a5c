package com.eltenix.core.data.metrics.simple;

import com.eltenix.core.data.metrics.Metric;

/**
 * The start of a session, in unix seconds, sent under "ss".
 */
public final class SessionStart extends Metric {

    private static final long serialVersionUID = 1L;

    public SessionStart(long timestamp) {
        super("Session Start", "ss");
        // Stored as given; zero or a negative value goes out unchanged.
        addParameter("timestamp", timestamp);
    }
}
