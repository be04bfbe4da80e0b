package com.apptimize;

/** A stateful SDK component: lifecycle hooks, a state version, and the monitor its preferences are saved under. */
public interface Lock {

    void onStart();

    void onStop();

    default void onPause() {
    }

    default void onClear() {
    }

    default long checksum() {
        return 0L;
    }

    default long getVersion() {
        return checksum();
    }

    /** Called once the component's preference state is safely on disk. */
    default void release() {
    }
}
