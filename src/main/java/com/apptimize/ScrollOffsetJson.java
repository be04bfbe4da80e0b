/*
 * JSON object filled at construction from the given view's horizontal and vertical scroll offsets,
 * which also keeps the owning node and the view as fields.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollOffsetJson extends JSONObject {

    final ViewTreeNode owner;
    final View view;

    ScrollOffsetJson(ViewTreeNode owner, View view) throws JSONException {
        super();
        this.owner = owner;
        this.view = view;
        put("", view.getScrollX());
        put("", view.getScrollY());
    }

    
}
