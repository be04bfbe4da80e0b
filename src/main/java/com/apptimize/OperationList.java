/*
 * Holds an ordered list of Step objects converted to and from a JSON array, one nested array per
 * step.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OperationList {

    private List<Step> items;

    private OperationList(List<Step> items) {
        this.items = items;
    }

    public static OperationList empty() {
        return new OperationList(new ArrayList<Step>());
    }

    public static OperationList fromJson(JSONArray json) {
        List<Step> items = new ArrayList<>();
        // Every element must itself be a JSON array; otherwise getJSONArray throws JSONException
        // and no list is built.
        for (int i = 0; i != json.length(); ++i) {
            items.add(Step.fromJson(json.getJSONArray(i)));
        }
        return new OperationList(items);
    }

    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (Step s : items) {
            json.put(s.toJson());
        }
        return json;
    }

    /**
     * Returns the backing list itself, so changes made through it appear in later toJson output.
     */
    public List<Step> getItems() {
        return items;
    }
}
