package com.apptimize;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/** Keeps the image URIs in use, for cache cleanup, and the downloads in progress, so that one URI is downloaded once. */
class DownloadTracker {
    private static final long WAIT_MS = 35000L;

    private final ImageCache owner;
    private final Set<URI> retained = new HashSet<URI>();
    private final Set<URI> inProgress = new HashSet<URI>();
    private boolean dirty;

    DownloadTracker(ImageCache owner) {
        this.owner = owner;
    }

    synchronized void retain(URI uri) {
        dirty |= retained.add(uri);
    }

    void save(URI uri, byte[] bytes) {
        owner.loader.saveToDisk(uri, bytes);
        retain(uri);
    }

    /** @return true if another thread downloads the URI; otherwise claims the download for the caller */
    synchronized boolean isInProgress(URI uri) {
        return !inProgress.add(uri);
    }

    synchronized void awaitCompletion(URI uri) {
        long end = System.currentTimeMillis() + WAIT_MS;
        try {
            for (long left = WAIT_MS; left > 0 && inProgress.contains(uri); left = end - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    synchronized void markDone(URI uri) {
        inProgress.remove(uri);
        notifyAll();
    }

    /** Deletes the cached files of the URIs no longer in use, if the set in use grew. */
    static void flushPending(DownloadTracker t) {
        Set<URI> uris;
        synchronized (t) {
            if (!t.dirty) {
                return;
            }
            t.dirty = false;
            uris = new HashSet<URI>(t.retained);
            uris.addAll(t.inProgress);
        }
        t.owner.loader.prefetch(uris);
    }
}
