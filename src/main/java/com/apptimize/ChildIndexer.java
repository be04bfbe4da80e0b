package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONArray;

/** The indexes of a group's children in the order they are drawn. */
final class ChildIndexer {
    private ChildIndexer() {
    }

    static JSONArray indexChildren(ViewGroup group) {
        final JSONArray order = new JSONArray();
        for (int i = 0; i < group.getChildCount(); i++) {
            order.put(group.getChildDrawingOrder(i));
        }
        return order;
    }
}
