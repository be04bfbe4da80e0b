package com.apptimize;

/** Binds the horizontal and vertical gravity of text views as separate properties. */
final class StandardViewModule {
    private StandardViewModule() {
    }

    static void register(ViewBindingRegistry registry) {
        registry.addBinding(PropertyBinding.create("horizontalGravity", Accessor.INT_VALUE, new ValueConverter(),
                GravityAccessor.horizontalGravity));
        registry.addBinding(PropertyBinding.create("verticalGravity", Accessor.INT_VALUE, new ValueConverter(),
                GravityAccessor.verticalGravity));
    }
}
