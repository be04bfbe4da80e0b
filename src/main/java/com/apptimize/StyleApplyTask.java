package com.apptimize;

import java.util.List;

/**
 * Task which posts a StyleApplyCallback for a list of styles
 */
class StyleApplyTask extends Task {

    /** managing tracker */
    final ViewTracker viewTracker;
    /** Version of the set of applied styles */
    final Integer styleVersion;
    /** styles to apply to views */
    final List styles;

    StyleApplyTask(ViewTracker viewTracker, Integer styleVersion, List styles) {
        super();
        this.viewTracker = viewTracker;
        this.styleVersion = styleVersion;
        this.styles = styles;
    }

    @Override
    public void run() {
        viewTracker.executor.run(new StyleApplyCallback(this));
    }
}
