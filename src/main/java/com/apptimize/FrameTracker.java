package com.apptimize;

/** Tracks, per thread, whether a hook handler is running, so a handler's own hooked calls are not dispatched again. */
final class FrameTracker {
    final ThreadLocalState frames = new ThreadLocalState(this);

    // Returns false when a handler is already running on this thread.
    boolean enter() {
        Frame current = frames.get();
        if (current.parent != null) {
            return false;
        }
        frames.set(new Frame(current));
        return true;
    }

    void exit() {
        frames.set(frames.get().parent);
    }
}
