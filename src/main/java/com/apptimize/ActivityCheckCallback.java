package com.apptimize;

/** @exclude */
class ActivityCheckCallback extends Task {

    final ActivityDispatchTask owner;

    ActivityCheckCallback(ActivityDispatchTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ActivityTaskRunner.access$300(this.owner.taskRunner, this.owner.expectedActivity);
    }

}
