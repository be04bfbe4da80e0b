package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringValueFetcher extends AsyncProvider<String> {
    StringValueFetcher() {}

    @Override
    public String fetch() {
        AtomicReference<String> ref = new AtomicReference<>(null);
        MainThread.runSync(new StringFetchTask(this, ref));
        return ref.get();
    }
}
