package com.apptimize;

/** Tells the observers on the main thread to re-read the store (the peer's half of postResults). */
class ScheduleInitTask extends PublishResultsTask {
    ScheduleInitTask(final ConfigStore store) {
        super(store, null);
    }
}
