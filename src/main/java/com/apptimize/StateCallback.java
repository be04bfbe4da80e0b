/*
 * Listener that moves its Transport through its states under the transport's lock. PENDING becomes
 * RUNNING and start is called, while STOPPING leads to stop. onRetry asks the transport's
 * scheduler to schedule with an argument of 5.
 */
package com.apptimize;

class StateCallback implements StateListener {
    final Transport owner;

    StateCallback(Transport holder) {
        owner = holder;
    }

    @Override
    public void onStateChanged() {
        synchronized(owner) {
            if (owner.state == TransportState.PENDING) {
                owner.state = TransportState.RUNNING;
                owner.start();
                if (!RemoteMessenger.debug) {
                    return;
                }
            }
            if (owner.state == TransportState.STOPPING) {
                owner.stop();
            }
        }
    }

    @Override
    public void onRetry() {
        owner.scheduler.schedule(5L);
    }
}
