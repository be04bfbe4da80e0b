package com.apptimize;

import android.content.Context;

/** Identifiers of this install and of this SDK build. */
final class ArgChecker {
    // hidden constant: the identifier of this build
    private static final String BUILD = "";

    private static volatile String userId;

    private ArgChecker() {
    }

    /** The install's device id (created on first use); null before PrefsStore.init. */
    static String getUserId() {
        if (userId == null) {
            Context context = PrefsStore.getInstance().getContext();
            if (context != null) {
                userId = DeviceUtils.getStoredId(context, null);
            }
        }
        return userId;
    }

    static String current() {
        return BUILD;
    }
}
