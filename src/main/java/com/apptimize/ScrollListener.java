package com.apptimize;

import android.view.ViewTreeObserver;

/** After a scroll, fires the rules of every tracked node. */
class ScrollListener extends LayoutListener implements ViewTreeObserver.OnScrollChangedListener, NodeProcessor {
    ScrollListener(ViewTracker tracker) {
        super(tracker);
    }

    @Override
    public void onScrollChanged() {
        onGlobalLayout();
    }

    @Override
    Task taskFor(MethodTracker node) {
        return new NodeFlushTask(this, node);
    }
}
