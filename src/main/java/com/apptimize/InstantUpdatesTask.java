/*
 * Copies the current client's instant-update info into the shared reference when a client exists.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

class InstantUpdatesTask extends Task {
    final InstantUpdatesFetcher fetcher;
    final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result;

    InstantUpdatesTask(InstantUpdatesFetcher fetcher, AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result) {
        this.fetcher = fetcher;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeClient client = Apptimize.getClient();
        // Without a client, result keeps its previous value.
        if (client != null) {
            result.set(client.getInstantUpdateInfo());
        }
    }
}
