/*
 * When run, resumes the owning dispatch task's runner with that task's expected activity, reading
 * both through the owner at run time.
 */
package com.apptimize;

/** @exclude */
class ActivityCheckCallback extends Task {

    final ActivityDispatchTask owner;

    ActivityCheckCallback(ActivityDispatchTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.taskRunner.resume(this.owner.expectedActivity);
    }

}
