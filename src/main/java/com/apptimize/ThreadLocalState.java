/*
 * Gives each thread its own Frame, built with a null argument on the thread's first get.
 */
package com.apptimize;

class ThreadLocalState extends ThreadLocal<Frame> {
    final FrameTracker holder;

    ThreadLocalState(FrameTracker holder) {
        this.holder = holder;
    }

    @Override
    public Frame initialValue() {
        return new Frame(null);
    }
}
