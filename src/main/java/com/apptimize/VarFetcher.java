/*
 * Fetches a var: a VarTask gets this fetcher and an empty AtomicReference, runs via
 * MainThread.runAndWait, and the reference is returned, null unless the task set it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VarFetcher extends AsyncProvider<ApptimizeVar> {
    final ApptimizeVar apptimizeVar;
    
    VarFetcher( ApptimizeVar apptimizeVar_ ) {
        apptimizeVar = apptimizeVar_;
    }
    
    @Override
    public ApptimizeVar fetch() {
        final AtomicReference<ApptimizeVar> result = new AtomicReference<ApptimizeVar>();

        MainThread.runAndWait(new VarTask(this, result));

        return result.get();
    }
}
