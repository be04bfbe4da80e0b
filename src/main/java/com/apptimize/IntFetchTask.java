/*
 * Reads an int variable from the current client into a shared AtomicInteger.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

class IntFetchTask extends Task {
    final IntValueFetcher fetcher;
    final AtomicInteger result;

    IntFetchTask(IntValueFetcher fetcher, AtomicInteger result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeClient client = Apptimize.getClient();
        if (client != null) {
            // The variable is built from the fetcher's name and default value.
            Integer value = client.getVariableValue(new ApptimizeVar<Integer>(fetcher.varName, Integer.class, fetcher.defaultValue, null));
            // A null value, or no client, leaves result unchanged.
            if (value != null) {
                result.set(value);
            }
        }
    }
}
