/*
 * Fetches test info from the current client into the shared reference, for a caller to read after
 * the task runs; with no client, the reference is left unchanged.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class TestInfoTask extends Task {
    final TestInfoFetcher fetcher;
    final AtomicReference<Map<String, ApptimizeTestInfo>> result;

    TestInfoTask(TestInfoFetcher fetcher, AtomicReference<Map<String, ApptimizeTestInfo>> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeClient client = Apptimize.getClient();
        if (client != null) {
            result.set(client.getTestInfo());
        }
    }
}
