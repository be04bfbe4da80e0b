package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Binds the background of every view, decoded with the app's images and resources. */
final class AppContextModule {
    private AppContextModule() {
    }

    static void register(ViewBindingRegistry registry, ImageCache cache) {
        registry.addBinding(PropertyBinding.create("background", Accessor.OBJECT, new ImageModule(cache),
                ReflectiveAccessor.create(View.class, Drawable.class, "background", "getBackground", "setBackground")));
    }
}
