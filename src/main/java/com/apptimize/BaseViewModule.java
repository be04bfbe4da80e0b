package com.apptimize;

import android.view.View;

/** Binds the properties of every view. */
final class BaseViewModule {
    private BaseViewModule() {
    }

    static void register(ViewBindingRegistry registry) {
        bindInt(registry, View.class, "visibility", "getVisibility", "setVisibility");
    }

    /** Binds an int property read and written through its getter and setter. */
    static <V> void bindInt(ViewBindingRegistry registry, Class<V> viewClass, String name, String getter, String setter) {
        registry.addBinding(PropertyBinding.create(name, Accessor.INT_VALUE, new IntIdentityConverter(),
                ReflectiveAccessor.create(viewClass, int.class, name, getter, setter)));
    }
}
