/*
 * Pairs a Date with a label in final fields; the getters return the references as they were
 * stored.
 */
package com.apptimize;

import java.util.Date;

public class TimestampedValue {
    private final Date timestamp;
    private final String label;

    TimestampedValue(Date timestamp_, String label_) {
        timestamp = timestamp_;
        label = label_;
    }

    public Date getTimestamp() { return timestamp; }

    public String getLabel() { return label; }
}
