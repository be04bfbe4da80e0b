package com.apptimize;

import android.widget.TextView;

/** Binds the text colour of text views. */
final class TextColorModule {
    private TextColorModule() {
    }

    static void register(ViewBindingRegistry registry) {
        BaseViewModule.bindInt(registry, TextView.class, "textColor", "getCurrentTextColor", "setTextColor");
    }
}
