/*
 * Fetches a boolean flag: a BooleanFlagTask gets this fetcher and an AtomicBoolean, runs through
 * MainThread.runAndWait, and the holder is returned, false unless the task set it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanFlagFetcher extends AsyncProvider<Boolean> {
    final String name;
    final ApptimizeOptions options;

    BooleanFlagFetcher(String name_, ApptimizeOptions options) {
        name = name_;
        this.options = options;
    }

    @Override
    public Boolean fetch() {
        final AtomicBoolean result = new AtomicBoolean(false);

        MainThread.runAndWait(new BooleanFlagTask(this, result));
        
        return result.get();
    }
}
