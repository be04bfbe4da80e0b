/*
 * BaseSession with a null second argument and a NodeTracker, assigned after super() returns.
 */
package com.apptimize;

public class TreeSession extends BaseSession {
    public TreeSession(ConfigVisitor visitor) {
        super(visitor, null);
        tracker = new NodeTracker(this);
    }
}
