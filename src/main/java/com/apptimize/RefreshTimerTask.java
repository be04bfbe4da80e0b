package com.apptimize;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {

    final TimerHolder timer;

    RefreshTimerTask(TimerHolder t) {
        timer = t;
    }

    @Override
    public void run() {
        MainThread.post(TimerHolder.logTag, new ResetAndNotifyTask(this));
    }
}
