/*
 * A raw TreeSet that keeps a fixed reference to the OuterOwner it was constructed with.
 */
package com.apptimize;

import java.util.TreeSet;

class OwnerBoundTreeSet extends TreeSet {
    final OuterOwner owner;
    OwnerBoundTreeSet(OuterOwner o) {
        owner = o;
    }
}
