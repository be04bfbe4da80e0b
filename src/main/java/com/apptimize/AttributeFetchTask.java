/*
 * Looks up one named attribute on the current client and leaves the value in a shared reference
 * that the task's creator reads afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class AttributeFetchTask extends Task {
    final AttributeValueFetcher fetcher;
    final AtomicReference<Object> result;

    AttributeFetchTask(AttributeValueFetcher fetcher, AtomicReference<Object> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeClient client = Apptimize.getClient();
        // With no client yet, result is left as it was, so the caller keeps whatever value it put
        // there first.
        if (client != null) {
            result.set(client.getAttribute(fetcher.attributeName));
        }
    }
}
