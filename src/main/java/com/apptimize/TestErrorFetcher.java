/*
 * Has ErrorFetchTask fill a shared reference through MainThread.runSync; the reference starts
 * empty, so fetch returns null unless the task stores a RuntimeException before returning.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestErrorFetcher extends AsyncProvider<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    TestErrorFetcher(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException fetch() {
        AtomicReference<RuntimeException> ref = new AtomicReference<>();
        MainThread.runSync(new ErrorFetchTask(this, ref));
        return ref.get();
    }
}
