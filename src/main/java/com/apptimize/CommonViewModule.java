/*
 * Registers a "text" binding on TextView that reads and writes through getText and setText by
 * reflection, with this class converting between JSON strings and CharSequence.
 */
package com.apptimize;

import android.widget.TextView;

/** Binds the text of text views; it converts the text to and from its JSON string. */
final class CommonViewModule implements Converter<String, CharSequence> {
    private CommonViewModule() {
    }

    static void register(ViewBindingRegistry registry) {
        // Each registration creates its own converter; the private constructor keeps creation
        // inside register.
        registry.addBinding(PropertyBinding.create("text", Accessor.STRING, new CommonViewModule(),
                ReflectiveAccessor.create(TextView.class, CharSequence.class, "text", "getText", "setText")));
    }

    @Override
    public CharSequence fromJson(String text) {
        // The JSON string is used directly as the CharSequence, with no styling added.
        return text;
    }

    @Override
    public String toJson(CharSequence text) {
        // toString drops any span styling, and null text stays null instead of becoming a string.
        return text == null ? null : text.toString();
    }

    @Override
    public Class<String> getJsonClass() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getValueType() {
        return CharSequence.class;
    }
}
