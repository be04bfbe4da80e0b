package com.apptimize;

/** Builds the descriptor of a view: its class and its index in the parent. */
final class ActionFactory {
    private ActionFactory() {
    }

    static ActionItem create(Class<?> viewClass, String key, Integer index) {
        return BindingFactory.create(key, viewClass, null, index);
    }
}
