package com.apptimize;

/** One entry of a thread's stack of running hook handlers. */
final class Frame {
    final Frame parent;

    Frame(Frame parent) {
        this.parent = parent;
    }
}
