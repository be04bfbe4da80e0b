/*
 * Fetches the test info map: a TestInfoTask gets this fetcher and an AtomicReference, runs through
 * MainThread.runAndWait, and the reference is returned, null unless the task set it.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoFetcher extends AsyncProvider<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoFetcher(ApptimizeOptions options_) {
        options = options_;
    }

    @Override
    public Map<String, ApptimizeTestInfo> fetch() {
        final AtomicReference<Map<String, ApptimizeTestInfo>> result = new AtomicReference<>(null);

        MainThread.runAndWait(new TestInfoTask(this, result) );

        return result.get();
    }
}
