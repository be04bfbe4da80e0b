package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class StringFetchTask extends Task {
    final StringValueFetcher fetcher;
    final AtomicReference<String> result;

    StringFetchTask(StringValueFetcher fetcher, AtomicReference<String> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeClient client = Apptimize.getClient();
        if (client != null) {
            result.set(client.getUserId());
        }
    }
}
