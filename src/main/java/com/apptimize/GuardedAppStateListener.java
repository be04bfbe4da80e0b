package com.apptimize;

import android.app.Activity;

/**
 * Wraps an AppStateListener and skips it while the config store reports the SDK disabled in this process.
 */
class GuardedAppStateListener implements AppStateListener {
    private final AppConfigStore configStore;
    private final AppStateListener delegate;

    GuardedAppStateListener(AppConfigStore cfg, AppStateListener listener) {
        configStore = cfg;
        delegate = listener;
    }

    @Override
    public void onEnteredBackground() {
        if (configStore != null && !configStore.isEnabled()) {
            return;
        }
        delegate.onEnteredBackground();
    }

    @Override
    public void onEnteredForeground(Activity activity) {
        if (configStore != null && !configStore.isEnabled()) {
            return;
        }
        delegate.onEnteredForeground(activity);
    }
}
