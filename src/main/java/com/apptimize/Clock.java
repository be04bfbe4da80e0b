package com.apptimize;

/** Monotonic time in milliseconds. */
interface Clock {
    long now();

    /** Converts a {@code System.currentTimeMillis()} timestamp to this clock's time base. */
    long toClockTime(long wallClockMillis);
}
