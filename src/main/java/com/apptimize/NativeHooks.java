package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the native hook engine, a JNI library that redirects hooked ART methods on a device. It patches
 * nothing and reads no library addresses or ArtMethod layout: FeatureFlags' registry and dispatch take the place of
 * the redirection, and init() takes the place of the native init entry point.
 */
final class NativeHooks {
    static final String tag = NativeHooks.class.getSimpleName();
    static final int SUCCESS = 0;
    // The stand-in runs on any device
    static final boolean supported = true;
    static Integer initResult = null;

    // The object the engine calls FeatureFlags.dispatch on
    final Object callbackTarget = FeatureFlags.class;
    final AtomicReference<NativeHooks> remoteLogger = new AtomicReference<>(this);

    // Starts the engine (once, at SDK start) and checks that methods can be hooked.
    void start(Context context) {
        Method initNative = null;
        for (Method method : NativeHooks.class.getDeclaredMethods()) {
            if (method.getName().equals("init")) {
                initNative = method;
            }
        }
        new NativeInitTask(this, initNative, 0, 0, 0, 0, 0, 0, 0, 0, FeatureFlags.class.getName(), "dispatch",
                NativeHooks.class.getName(), "error", context.getApplicationInfo().targetSdkVersion,
                new UnsafeOffsets(), false).run();
        if (FeatureFlags.isEnabled()) {
            ReflectionProbe.checkReflectionMethods();
        }
    }

    // Errors of the engine, logged and reported.
    void error(String tag, String message, String stackTrace) {
        Logger.errorAltTag(tag, message + stackTrace);
    }

    static int init(long libArtStart, long libArtEnd, long libArtEndX, long libArtCompilerStart,
                    long libArtCompilerEnd, long libArtCompilerEndX, long libCrashReportStart,
                    long libCrashReportEnd, String callbackClassName, String callbackMethodName,
                    Object callbackTarget, String nativeLoggerClassName, String nativeLoggerMethodName,
                    int targetSdkVersion, int artMethodSize, int accessFlagsOffset, int entryPointOffset,
                    int declaringClassOffset, int methodIndexOffset, boolean enableQALogs, boolean tracked) {
        return SUCCESS;
    }
}
