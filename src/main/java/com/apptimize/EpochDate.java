package com.apptimize;

import java.util.Date;

/** A date given in milliseconds since the epoch; null is the epoch itself. */
final class EpochDate extends Date {
    EpochDate(Long millis) {
        super(millis == null ? 0L : millis);
    }
}
