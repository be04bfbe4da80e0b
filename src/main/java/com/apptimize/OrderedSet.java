/*
 * A raw TreeSet with nothing added, so elements stay sorted by natural ordering and duplicates are
 * dropped.
 */
package com.apptimize;

import java.util.TreeSet;

class OrderedSet extends TreeSet {
}
