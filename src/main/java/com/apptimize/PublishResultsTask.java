package com.apptimize;

/** @exclude */
class PublishResultsTask extends Task {

    final ConfigStore configStore;

    final ResultsV3 newResults;

    PublishResultsTask(ConfigStore configStore,
                       ResultsV3 newResults) {
        this.configStore = configStore;
        this.newResults = newResults;
    }

    @Override
    public void run() {
        SafeRunner.run(ConfigStore.tag, new PublishResultsCallback(this));
    }

}
