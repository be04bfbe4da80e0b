/*
 * An ActionItem list that starts with its root component as element 0 and keeps the ViewTracker
 * that built it.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<ActionItem> {
    final ActionItem rootComponent;
    final ViewTracker outer;

    ComponentList(ViewTracker tracker, ActionItem rootComponent) {
        this.outer = tracker;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
