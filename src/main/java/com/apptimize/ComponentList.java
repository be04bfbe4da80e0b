package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<ActionItem> {
    final ActionItem rootComponent;
    final ViewTracker outer;

    ComponentList(ViewTracker APTZViewTracker, ActionItem rootComponent) {
        this.outer = APTZViewTracker;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
