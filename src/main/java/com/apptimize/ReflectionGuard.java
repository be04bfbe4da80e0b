package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/** Lets one caller at a time reflect into framework internals; others are turned away, not blocked. */
final class ReflectionGuard {
    private static final AtomicBoolean held = new AtomicBoolean(false);

    private ReflectionGuard() {
    }

    static boolean acquire() {
        return held.compareAndSet(false, true);
    }

    static void release() {
        held.set(false);
    }
}
