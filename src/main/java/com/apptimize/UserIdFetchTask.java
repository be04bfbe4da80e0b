/*
 * Copies the running client's user id into the shared reference; with no client the reference
 * keeps its prior value, null as UserIdFetcher creates it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class UserIdFetchTask extends Task {
    final UserIdFetcher fetcher;
    final AtomicReference<String> result;

    UserIdFetchTask(UserIdFetcher fetcher, AtomicReference<String> result) {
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
