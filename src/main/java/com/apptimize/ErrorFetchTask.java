/*
 * Runs a test and stores any RuntimeException it produced in a shared AtomicReference, which the
 * caller reads after the task has run. With a client, the result of client.runTest is stored.
 * Without one, the test's baseline runs directly and only a thrown exception is stored.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ErrorFetchTask extends Task {
    final TestErrorFetcher fetcher;
    final AtomicReference<RuntimeException> result;

    ErrorFetchTask(TestErrorFetcher fetcher, AtomicReference<RuntimeException> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeClient client = Apptimize.getClient();
        if (client != null) {
            result.set(client.runTest(fetcher.testName, fetcher.test));
            return;
        }
        try {
            fetcher.test.baseline();
        } catch (RuntimeException e) {
            result.set(e);
        }
    }
}
