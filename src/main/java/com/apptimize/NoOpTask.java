/*
 * A Task whose run does nothing, usable wherever a Task is required but no work is needed.
 */
package com.apptimize;

/** @exclude */
final class NoOpTask extends Task {

    @Override
    public void run() {
    }

}
