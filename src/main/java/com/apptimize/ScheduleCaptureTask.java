/*
 * When run, gives the activity task runner a ResumeCallback built around this task, which exposes
 * the editor session and scheduler to that callback.
 */
package com.apptimize;

/** @exclude */
class ScheduleCaptureTask extends Task {

    final EditorSession tracker;

    final ActivityTaskRunner scheduler;

    ScheduleCaptureTask(EditorSession tracker,
                        ActivityTaskRunner scheduler) {
        this.tracker = tracker;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.run(new ResumeCallback(this));
    }

}
