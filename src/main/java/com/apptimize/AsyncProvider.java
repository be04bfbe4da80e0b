package com.apptimize;

/** Computes one value; subclasses override fetch() or createExecutor(). */
abstract class AsyncProvider<T> {
    static int flag = 0;
    static int state = 0;

    public T fetch() {
        return createExecutor();
    }

    public T createExecutor() {
        throw new UnsupportedOperationException(describe());
    }

    public String describe() {
        return getClass().getSimpleName();
    }
}
