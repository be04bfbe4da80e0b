/*
 * Registers the fetcher's variable and publishes what VariableRegistry returns: an already known
 * variable with the same name, type and scope, else this one.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VarTask extends Task {
    final VarFetcher fetcher;
    final AtomicReference<ApptimizeVar> result;

    VarTask(VarFetcher fetcher, AtomicReference<ApptimizeVar> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        result.set(VariableRegistry.register(fetcher.apptimizeVar));
    }
}
