/*
 * Mutable holder for a Task plus a loaded flag; the flag is volatile, so a write on one thread is
 * seen by readers on other threads.
 */
package com.apptimize;

class ValueHolder {
    public Task value;
    public volatile boolean loaded = false;

    ValueHolder(Task value) {
        this.value = value;
    }
}
