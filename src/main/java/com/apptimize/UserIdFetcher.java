/*
 * Gets the user id through a UserIdFetchTask handed to MainThread.runSync, returning null when no
 * client exists.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class UserIdFetcher extends AsyncProvider<String> {
    UserIdFetcher() {}

    @Override
    public String fetch() {
        AtomicReference<String> ref = new AtomicReference<>(null);
        MainThread.runSync(new UserIdFetchTask(this, ref));
        return ref.get();
    }
}
