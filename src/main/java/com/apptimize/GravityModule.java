package com.apptimize;

/** Binds the horizontal and vertical gravity of text views as separate properties. */
final class GravityModule {
    private GravityModule() {
    }

    static void register(ViewBindingRegistry registry) {
        registry.addBinding(PropertyBinding.create("horizontalGravity", Accessor.INT_VALUE, new IntIdentityConverter(),
                GravityAccessor.horizontalGravity));
        registry.addBinding(PropertyBinding.create("verticalGravity", Accessor.INT_VALUE, new IntIdentityConverter(),
                GravityAccessor.verticalGravity));
    }
}
