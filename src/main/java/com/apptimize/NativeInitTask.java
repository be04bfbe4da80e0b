/*
 * Invokes a reflected static native-init method once, passing it memory ranges, callback and
 * logger class and method names, the SDK level, ART method layout offsets, a QA-logging flag and
 * the sampling tracking state. The Integer result is stored in NativeHooks.initResult. All inputs
 * are captured in the constructor and read only in run, so the task can be built on one thread and
 * executed on another. Reflection failures are logged through the owner's remote logger with a
 * stack trace and are not rethrown.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** @exclude */
class NativeInitTask extends Task {

    final NativeHooks owner;

    /**
     * Must be static, since run invokes it with a null receiver; its return value is cast to
     * Integer.
     */
    final Method initNative;

    /**
     * The start, end and end-x values for the three ranges are passed positionally, in the order
     * declared here, and that order has to match the invoked method's parameter list.
     */
    final long libArtStart;

    final long libArtEnd;

    final long libArtEndX;

    final long libArtCompilerStart;

    final long libArtCompilerEnd;

    final long libArtCompilerEndX;

    final long libCrashReportStart;

    final long libCrashReportEnd;

    final String callbackClassName;

    final String callbackMethodName;

    final String nativeLoggerClassName;

    final String nativeLoggerMethodName;

    final int targetSdkVersion;

    /**
     * Only five of its fields are read, artMethodSize through methodIndexOffset, and they are
     * passed in that order right after targetSdkVersion.
     */
    final UnsafeOffsets unsafeOffsets;

    final boolean enableQALogs;

    private static final String[] lookupKeys = new String[] {
            decode(""),
            decode("")
    };

    NativeInitTask(NativeHooks owner,
                   Method initNative,
                   long libArtStart,
                   long libArtEnd,
                   long libArtEndX,
                   long libArtCompilerStart,
                   long libArtCompilerEnd,
                   long libArtCompilerEndX,
                   long libCrashReportStart,
                   long libCrashReportEnd,
                   String callbackClassName,
                   String callbackMethodName,
                   String nativeLoggerClassName,
                   String nativeLoggerMethodName,
                   int targetSdkVersion,
                   UnsafeOffsets unsafeOffsets,
                   boolean enableQALogs) {
        boolean flag = RuntimeFlags.flag;
        this.owner = owner;
        this.initNative = initNative;
        this.libArtStart = libArtStart;
        this.libArtEnd = libArtEnd;
        this.libArtEndX = libArtEndX;
        this.libArtCompilerStart = libArtCompilerStart;
        this.libArtCompilerEnd = libArtCompilerEnd;
        this.libArtCompilerEndX = libArtCompilerEndX;
        this.libCrashReportStart = libCrashReportStart;
        this.libCrashReportEnd = libCrashReportEnd;
        this.callbackClassName = callbackClassName;
        this.callbackMethodName = callbackMethodName;
        this.nativeLoggerClassName = nativeLoggerClassName;
        this.nativeLoggerMethodName = nativeLoggerMethodName;
        this.targetSdkVersion = targetSdkVersion;
        this.unsafeOffsets = unsafeOffsets;
        this.enableQALogs = enableQALogs;
        if (Task.checkFlag) {
            RuntimeFlags.flag = !flag;
        }
    }

    // Reverses the XOR encoding of the embedded strings.
    private static String decode(String encoded) {
        // This is the same position-keyed XOR as the other decode helpers, using this class's own
        // five keys; for example, index 3 uses key 5.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            // The primitives are boxed into the varargs Object array. callbackTarget is read from
            // the owner at run time, not at construction, so later changes to it are seen.
            NativeHooks.initResult = (Integer) this.initNative.invoke(null,
                    this.libArtStart,
                    this.libArtEnd,
                    this.libArtEndX,
                    this.libArtCompilerStart,
                    this.libArtCompilerEnd,
                    this.libArtCompilerEndX,
                    this.libCrashReportStart,
                    this.libCrashReportEnd,
                    this.callbackClassName,
                    this.callbackMethodName,
                    this.owner.callbackTarget,
                    this.nativeLoggerClassName,
                    this.nativeLoggerMethodName,
                    this.targetSdkVersion,
                    this.unsafeOffsets.artMethodSize,
                    this.unsafeOffsets.accessFlagsOffset,
                    this.unsafeOffsets.entryPointOffset,
                    this.unsafeOffsets.declaringClassOffset,
                    this.unsafeOffsets.methodIndexOffset,
                    this.enableQALogs,
                    SamplingStateHolder.isTracked());
        } catch (IllegalAccessException e) {
            // In both failure branches, initResult keeps whatever value it had before this call.
            this.owner.remoteLogger.get().error(NativeHooks.tag, lookupKeys[1], FileIO.stackTrace(e));
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps an exception that the invoked method itself threw.
            this.owner.remoteLogger.get().error(NativeHooks.tag, lookupKeys[0], FileIO.stackTrace(e));
        }

    }

}
