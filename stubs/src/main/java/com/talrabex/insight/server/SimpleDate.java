// Stand-in for the maker's insight server library: a point in time, created as "now".
package com.talrabex.insight.server;

import java.io.Serializable;

public class SimpleDate implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timeInMillis = System.currentTimeMillis();

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    /** Milliseconds since the epoch. */
    public long getAsLong() {
        return timeInMillis;
    }
}
