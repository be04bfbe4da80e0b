package com.apptimize;

import java.util.List;
import java.util.Map;

/** Records participation and diagnostic events for upload. */
public interface EventTracker {
    /** Records participation in the variants found active by one evaluation. */
    void track(List<Variant> entries);

    void trackEvent(DiagnosticEventType type, Map<String, Object> properties);

    void trackSimpleEvent(DiagnosticEventType type);
}
