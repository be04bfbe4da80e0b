package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Fragment lifecycle events; the fragment is passed as Object so that any fragment library fits. */
interface ViewListener {
    /** the fragment was attached to the activity */
    void onActivity(Object fragment, Activity activity);

    /** the fragment's view was destroyed */
    void onRemoved(Object fragment);

    void onDetach(Object fragment);

    /** the fragment was destroyed */
    void onReset(Object fragment);

    /** the fragment's view was created */
    void onView(Object fragment, View view);
}
