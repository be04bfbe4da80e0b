package com.apptimize;

/** Told on the main thread when ConfigStore's state changed (re-read the store) and on process transitions. */
interface ConfigObserver {
    void onConfigUpdated();

    void onProcessTransition(ProcessState from, ProcessState to, ProcessCallback onOtherProcess);
}
