/*
 * Fetches the map of instant-update or winner info: an InstantUpdatesTask gets this fetcher and an
 * AtomicReference, runs through MainThread.runAndWait, and the reference is read afterwards, null
 * unless the task set it.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class InstantUpdatesFetcher extends AsyncProvider<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> {
    final ApptimizeOptions options;

    InstantUpdatesFetcher(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> fetch() {
        final AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> result = new AtomicReference<>(null);

        MainThread.runAndWait(new InstantUpdatesTask(this, result));

        return result.get();
    }
}
