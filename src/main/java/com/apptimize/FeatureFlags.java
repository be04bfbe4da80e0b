package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Java side of the method-hook engine: the hooked methods with their handlers, and the dispatch the engine
 * calls when a hooked method has run.
 */
final class FeatureFlags {
    // A declared no-argument method of Throwable, hooked to check the engine
    static final String TARGET_METHOD = "fillInStackTrace";
    // When set, logged throwables keep only the top frame of each cause
    static boolean compactStackTraces = false;

    private static final Map<Method, List<MethodHandler>> hooks = new ConcurrentHashMap<>();
    private static final FrameTracker frames = new FrameTracker();

    static synchronized void hook(Method target, MethodHandler handler) {
        List<MethodHandler> handlers = hooks.get(target);
        if (handlers == null) {
            handlers = new CopyOnWriteArrayList<>();
            hooks.put(target, handlers);
        }
        handlers.add(handler);
    }

    static void installHook(Method target, MethodHandler handler) {
        hook(target, handler);
    }

    // The engine has started and hooks take effect
    static boolean isEnabled() {
        return NativeHooks.initResult != null && NativeHooks.initResult == NativeHooks.SUCCESS;
    }

    // Instrumented mode can run on this device
    static boolean isDeveloperMode() {
        return NativeHooks.supported;
    }

    static boolean compactStackTraces() {
        return compactStackTraces;
    }

    /** Called by the engine after a hooked method has run; calls made by a running handler are not dispatched. */
    public static void dispatch(Method method, Object receiver, Object[] args, Object resultReceiver) {
        List<MethodHandler> handlers = hooks.get(method);
        if (handlers == null || !frames.enter()) {
            return;
        }
        try {
            for (MethodHandler handler : handlers) {
                handler.invoke(method, receiver, args, resultReceiver);
            }
        } finally {
            frames.exit();
        }
    }
}
