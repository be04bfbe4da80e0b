/*
 * Adapts fragment lifecycle callbacks to ViewTracker calls, so the tracker learns of attach,
 * detach, view creation and view removal. Full fragment destruction is ignored here, as view
 * teardown already reaches onRemove.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewBindingListener implements FragmentLifecycleListener {

    final ViewTracker viewTracker;

    ViewBindingListener(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onFragmentAttached(Object fragment, Activity activity) {
        viewTracker.onFragmentAttached(fragment, activity);
    }

    @Override
    public void onFragmentViewDestroyed(Object fragment) {
        viewTracker.onRemove(fragment);
    }

    @Override
    public void onFragmentDetached(Object fragment) {
        viewTracker.onDetach(fragment);
    }

    @Override
    public void onFragmentDestroyed(Object fragment) {
    }

    @Override
    public void onFragmentViewCreated(Object fragment, View view) {
        // Null views are skipped; otherwise the pager position is read from the tree factory's
        // current tree at the time of this call.
        if (view != null) {
            viewTracker.onViewUpdated(fragment, view, viewTracker.treeFactory.current().getPagerPosition(fragment));
        }
    }
}
