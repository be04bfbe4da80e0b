package com.apptimize;

/** Binds the properties of widgets from optional libraries, when the app has them. */
final class OptionalViewModule {
    private OptionalViewModule() {
    }

    static void register(ViewBindingRegistry registry) {
        try {
            BaseViewModule.bindInt(registry, Class.forName("androidx.viewpager.widget.ViewPager"),
                    "currentItem", "getCurrentItem", "setCurrentItem");
        } catch (ClassNotFoundException e) {
            Logger.debug(ViewBindingRegistry.LOG_TAG, e.toString());
        }
    }
}
