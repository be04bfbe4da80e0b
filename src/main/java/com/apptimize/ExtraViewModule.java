package com.apptimize;

import android.widget.TextView;

/** Binds the line limit of text views. */
final class ExtraViewModule {
    private ExtraViewModule() {
    }

    static void register(ViewBindingRegistry registry) {
        BaseViewModule.bindInt(registry, TextView.class, "maxLines", "getMaxLines", "setMaxLines");
    }
}
