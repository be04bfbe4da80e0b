/*
 * Reads a boolean variable by name from the current client and stores in a shared flag whether
 * that variable is true.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

class BooleanFlagTask extends Task {
    final BooleanFlagFetcher fetcher;
    final AtomicBoolean result;

    BooleanFlagTask(BooleanFlagFetcher fetcher, AtomicBoolean result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeClient client = Apptimize.getClient();
        if (client != null) {
            // The lookup uses FALSE as its default and only an exact TRUE counts, so a null value
            // sets the flag to false. A missing client leaves the flag unchanged.
            Boolean value = client.getVariableValue(new ApptimizeVar<Boolean>(fetcher.name, Boolean.class, Boolean.FALSE, null));
            result.set(Boolean.TRUE.equals(value));
        }
    }
}
