package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.view.Window;

/** Geometry and identity of views for the hierarchy snapshot. */
final class ViewGeometry {
    private ViewGeometry() {
    }

    static View getRootView(Activity activity) {
        final Window window = activity.getWindow();
        return window == null ? null : window.getDecorView();
    }

    /** @return the offset that turns the view's left and top into window coordinates */
    static Point screenOffset(View view) {
        final Point offset = new Point();
        if (view.getParent() instanceof View) {
            final View parent = (View) view.getParent();
            final int[] location = new int[2];
            parent.getLocationInWindow(location);
            offset.set(location[0] - parent.getScrollX(), location[1] - parent.getScrollY());
        }
        return offset;
    }

    /** @return the resource entry name of the view's id, or null */
    static Object describe(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
