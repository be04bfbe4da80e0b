package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Keeps the last items added, up to a capacity (the oldest is dropped), until they are drained. */
final class BoundedQueue<E> {
    private final ArrayDeque<E> items = new ArrayDeque<>();
    private final int capacity;

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(E item) {
        if (items.size() == capacity) {
            items.poll();
        }
        items.add(item);
    }

    /** Takes every item out, oldest first. */
    synchronized List<E> drain() {
        List<E> all = new ArrayList<>(items);
        items.clear();
        return all;
    }
}
