/*
 * Stores the running client's value for the fetcher's variable in the shared reference; when no
 * client exists nothing is written and the reference keeps its prior value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VarValueTask extends Task {
    final VarValueFetcher fetcher;
    final AtomicReference<Object> result;

    VarValueTask(VarValueFetcher fetcher, AtomicReference<Object> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeClient client = Apptimize.getClient();
        if (client != null) {
            result.set(client.getVariableValue(fetcher.apptimizeVar));
        }
    }
}
