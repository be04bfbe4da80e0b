/*
 * Copies the elements of a JSONArray into a read-only list and turns them back into a new
 * JSONArray, keeping their order and raw JSON types.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * One operation: its name first, then its arguments, as read from JSON.
 */
public class Step {
    private final List<Object> items;

    private Step(List<Object> items) {
        this.items = Collections.unmodifiableList(items);
    }

    public static Step fromJson(JSONArray json) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i != json.length(); ++i) {
            items.add(json.get(i));
        }
        return new Step(items);
    }

    public JSONArray toJson() {
        return new JSONArray(items);
    }
}
