/*
 * When run, wraps a NotifyListenersTask around this task and passes it to SafeRunner.run under
 * ConfigStore.TAG, so observers of configStore receive onConfigUpdated.
 */
package com.apptimize;

/** @exclude */
class PublishResultsTask extends Task {

    final ConfigStore configStore;

    final ConfigUpdate newResults;

    PublishResultsTask(ConfigStore configStore,
                       ConfigUpdate newResults) {
        this.configStore = configStore;
        this.newResults = newResults;
    }

    @Override
    public void run() {
        SafeRunner.run(ConfigStore.TAG, new NotifyListenersTask(this));
    }

}
