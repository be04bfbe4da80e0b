package com.apptimize;

class ObjectChangeListener implements ValueCallback {

    final ViewTracker viewTracker;

    ObjectChangeListener(ViewTracker viewTracker, Object unused) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void accept(Object object, int observationType) {
        ViewTracker2 ViewTracker2 = viewTracker.objectMap.find(object);
        if (ViewTracker2 == null) {
            return;
        }
        viewTracker.executor.runOnActivity(new ValueChangeEvent(this, object, observationType, ViewTracker2));
        viewTracker.configStore.update();
    }
}
