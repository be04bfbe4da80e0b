package com.apptimize;

import android.widget.TextView;

/** Binds the text colour of text views. */
final class DefaultViewModule {
    private DefaultViewModule() {
    }

    static void register(ViewBindingRegistry registry) {
        BaseViewModule.bindInt(registry, TextView.class, "textColor", "getCurrentTextColor", "setTextColor");
    }
}
