package com.apptimize;

import android.widget.ProgressBar;

/** Binds the progress of progress bars and seek bars. */
final class AdditionalViewModule {
    private AdditionalViewModule() {
    }

    static void register(ViewBindingRegistry registry) {
        BaseViewModule.bindInt(registry, ProgressBar.class, "progress", "getProgress", "setProgress");
    }
}
