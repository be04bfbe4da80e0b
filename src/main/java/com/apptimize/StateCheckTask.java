package com.apptimize;

/** @exclude */
class StateCheckTask extends Task {

    final TimerHolder timerHolder;

    StateCheckTask(TimerHolder timerHolder) {
        this.timerHolder = timerHolder;
    }

    @Override
    public void run() {
        synchronized (this.timerHolder) {
            if (this.timerHolder.state == TimerState.ACTIVE) {
                this.timerHolder.startTimer();
            }
        }
    }

}
