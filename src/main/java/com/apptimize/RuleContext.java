package com.apptimize;

/** The read-only view of the SDK service container that rules, loggers and caches use. */
public interface RuleContext {

    EventTracker getEventTracker();

    TaskFactory getTaskFactory();

    Timeline getTimeline();

    Session getSession();

    Dispatcher getDispatcher();

    /** Wraps a task in a timer that can be (re)scheduled. */
    interface TaskFactory {
        DelayedTask createTask(Task task);
    }

    /** The time base given to new configs, in milliseconds. */
    interface Timeline {
        long now();

        long adjust(long time, long offset);

        long end();
    }

    interface Session {
        int getId();
    }

    /** The message dispatcher that bound handlers and receivers run on. */
    interface Dispatcher {
        void checkThread();
    }
}
