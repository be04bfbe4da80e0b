/*
 * Pairs a Task with its MainThread and a completed flag that starts false.
 */
package com.apptimize;

class TaskHolder {

    final MainThread mainThread;
    boolean completed;
    Task task;

    TaskHolder(MainThread mainThread, Task task) {
        this.mainThread = mainThread;
        this.completed = false;
        this.task = task;
    }
}
