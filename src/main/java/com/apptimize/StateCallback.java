package com.apptimize;

class StateCallback implements StateListener {
    final TimerHolder owner;

    StateCallback(TimerHolder holder) {
        owner = holder;
    }

    @Override
    public void onStateChanged() {
        synchronized(owner) {
            if (owner.state == TimerState.PENDING) {
                owner.state = TimerState.RUNNING;
                owner.start();
                if (!RemoteMessenger.debug) {
                    return;
                }
            }
            if (owner.state == TimerState.STOPPING) {
                owner.stop();
            }
        }
    }

    @Override
    public void onRetry() {
        owner.scheduler.schedule(5L);
    }
}
