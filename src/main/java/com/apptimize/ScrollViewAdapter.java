/*
 * Registers one boolean ScrollView property with the binding registry, accessed through
 * ReflectiveAccessor by the name in strings[0] and bound under strings[1].
 */
package com.apptimize;

import android.widget.ScrollView;

public class ScrollViewAdapter {
    private static final String[] strings = {
            "",
            ""
    };

    public static void registerScrollView(ViewBindingRegistry registry) {
        registry.addBinding(PropertyBinding.of(strings[1], PropertyGroup.SCROLL_VIEW, ColorSupport.forClass(Boolean.class), ReflectiveAccessor.create(ScrollView.class, Boolean.TYPE, strings[0])));
    }
}
