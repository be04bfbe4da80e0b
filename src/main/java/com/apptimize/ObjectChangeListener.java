/*
 * Reacts to observed value changes: objects missing from the tracker's object map are ignored,
 * while known ones queue a ValueChangeEvent on the activity executor and then update the editor
 * session.
 */
package com.apptimize;

class ObjectChangeListener implements ValueCallback {

    final ViewTracker viewTracker;

    ObjectChangeListener(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void accept(Object object, int observationType) {
        // The lookup result is passed into the event, so the event carries the screen info found
        // when the change was seen.
        ScreenInfo ScreenInfo = viewTracker.objectMap.find(object);
        if (ScreenInfo == null) {
            return;
        }
        viewTracker.executor.runOnActivity(new ValueChangeEvent(this, object, observationType, ScreenInfo));
        viewTracker.editorSession.update();
    }
}
