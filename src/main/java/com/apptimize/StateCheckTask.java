/*
 * Schedules a keep-alive only while the transport is ACTIVE. The check and the call both happen
 * under the transport's monitor, so they form one step for any code that locks the same object.
 */
package com.apptimize;

/** @exclude */
class StateCheckTask extends Task {

    final Transport transport;

    StateCheckTask(Transport transport) {
        this.transport = transport;
    }

    @Override
    public void run() {
        synchronized (this.transport) {
            if (this.transport.state == TransportState.ACTIVE) {
                this.transport.scheduleKeepAlive();
            }
        }
    }

}
