package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Fragment lifecycle events; the fragment is passed as Object so that any fragment library fits. */
interface FragmentLifecycleListener {
    /** the fragment was attached to the activity */
    void onFragmentAttached(Object fragment, Activity activity);

    /** the fragment's view was destroyed */
    void onFragmentViewDestroyed(Object fragment);

    void onFragmentDetached(Object fragment);

    /** the fragment was destroyed */
    void onFragmentDestroyed(Object fragment);

    /** the fragment's view was created */
    void onFragmentViewCreated(Object fragment, View view);
}
