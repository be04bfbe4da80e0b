package com.apptimize;

import android.widget.TextView;

/** Binds the line limit of text views. */
final class MaxLinesModule {
    private MaxLinesModule() {
    }

    static void register(ViewBindingRegistry registry) {
        BaseViewModule.bindInt(registry, TextView.class, "maxLines", "getMaxLines", "setMaxLines");
    }
}
