/*
 * Sorted set that starts with the owner's id and the main thread's id; if the two ids are equal,
 * the set holds one element.
 */
package com.apptimize;

import java.util.TreeSet;

class IdSet extends TreeSet {
    final OuterOwner owner;

    IdSet(OuterOwner owner) {
        super();
        this.owner = owner;

        add(owner.getId());
        add(MainThread.getThreadId());
    }
}
