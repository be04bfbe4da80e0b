/*
 * Fetches a var's value: the AtomicReference starts at defaultValue, so the caller gets that
 * default unless the VarValueTask, run through MainThread.runAndWait with this fetcher, stores
 * another value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VarValueFetcher extends AsyncProvider<Object> {
    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    VarValueFetcher(final Object defaultObject, final ApptimizeVar apptimizeVar_, final ApptimizeOptions options) {
        this.defaultValue = defaultObject;
        apptimizeVar = apptimizeVar_;
        this.options = options;
    }

    @Override
    public Object fetch() {
        final AtomicReference<Object> ret = new AtomicReference<>(defaultValue);

        // GET VAR VALUE
        MainThread.runAndWait(new VarValueTask(this, ret));

        return ret.get();
    }
}
