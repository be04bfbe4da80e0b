package com.apptimize;

import java.lang.reflect.Method;

/** Debug record of hooked property calls. */
final class MethodRecorder {
    private MethodRecorder() {
    }

    static void record(PropertyBinding<?, ?, ?> binding, Method method) {
        FileLogger.logField(binding.getPropertyName(), method.toString());
    }
}
