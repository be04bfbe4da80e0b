package com.apptimize;

import java.util.ArrayList;

class ComponentList extends ArrayList<MapValue> {
    final MapValue rootComponent;
    final ViewTracker outer;

    ComponentList(ViewTracker APTZViewTracker, MapValue rootComponent) {
        this.outer = APTZViewTracker;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
