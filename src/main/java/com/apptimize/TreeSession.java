package com.apptimize;

public class TreeSession extends BaseSession {
    public TreeSession(EventFilter eventFilter) {
        super(eventFilter, null);
        tracker = new NodeTracker(this);
    }
}
