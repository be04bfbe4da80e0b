/*
 * Passes IntFetchTask a counter seeded with the default value through MainThread.runSync, so the
 * default comes back if the task leaves the counter unchanged, e.g. 5 in gives 5 out.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntValueFetcher extends AsyncProvider<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntValueFetcher(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer fetch() {
        AtomicInteger ref = new AtomicInteger(defaultValue);
        MainThread.runSync(new IntFetchTask(this, ref));
        return ref.get();
    }
}
