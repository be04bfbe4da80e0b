package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewBindingListener implements ViewListener {

    final ViewTracker viewTracker;

    ViewBindingListener(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onActivity(Object activity, Activity resolvedActivity) {
        viewTracker.onActivityUpdated(activity, resolvedActivity);
    }

    @Override
    public void onRemoved(Object view) {
        viewTracker.onRemove(view);
    }

    @Override
    public void onDetach(Object activity) {
        viewTracker.onDetach(activity);
    }

    @Override
    public void onReset(Object activity) {
    }

    @Override
    public void onView(Object activity, View view) {
        if (view != null) {
            viewTracker.onViewUpdated(activity, view, viewTracker.treeFactory.current().getPagerPosition(activity));
        }
    }
}
