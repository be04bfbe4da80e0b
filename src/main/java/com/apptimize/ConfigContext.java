package com.apptimize;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's service container: settings, device facts, clocks, the scheduler and the
 * diagnostic event reporter. One per process, built by ServiceContainerFactory.
 */
public class ConfigContext implements RuleContext, RuleContext.TaskFactory, RuleContext.Timeline,
        RuleContext.Session, RuleContext.Dispatcher {
    private static final String TAG = ConfigContext.class.getSimpleName();
    private static final String ERROR_KEY = "error";

    static boolean flag = false;

    private final StoreBacking store;
    private final DeviceInfo deviceInfo;
    private final StoreAdapter adapter;
    private final int sessionId = new Random().nextInt(Integer.MAX_VALUE);
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private volatile EventTracker eventTracker;

    ConfigContext(StoreBacking store, DeviceInfo deviceInfo, StoreAdapter adapter) {
        this.store = store;
        this.deviceInfo = deviceInfo;
        this.adapter = adapter;
    }

    /** A switch on the container's settings for logs sent to the server. */
    static final class LogSettings extends RuntimeConfig {
        LogSettings(StoreBacking store) {
            super(store, StoreBacking.REMOTE_LOGS);
        }

        /** @return whether a line at the level with this tag passes the remote threshold */
        boolean accepts(String levelTag) {
            ApptimizeOptions.LogLevel min = (ApptimizeOptions.LogLevel) store.get(StoreBacking.REMOTE_LOG_LEVEL);
            for (ApptimizeOptions.LogLevel level : ApptimizeOptions.LogLevel.values()) {
                if (level.getTag().equals(levelTag)) {
                    return level.ordinal() >= min.ordinal();
                }
            }
            return false;
        }
    }

    LogSettings getLogSettings() {
        return adapter.getLogSettings();
    }

    RuntimeConfig getRuntimeConfig() {
        return adapter.getRuntimeConfig();
    }

    RuntimeConfig getConfig() {
        return getRuntimeConfig();
    }

    RuntimeConfig getBridgeConfig() {
        return adapter.getBridgeConfig();
    }

    StoreBacking getState() {
        return store;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** The tracker that diagnostic events go to; set once the data store exists. */
    void setEventTracker(EventTracker tracker) {
        eventTracker = tracker;
    }

    @Override
    public EventTracker getEventTracker() {
        return eventTracker;
    }

    ConfigContext getEventReporter() {
        return this;
    }

    ConfigContext getErrorLog() {
        return this;
    }

    ConfigContext getEventDispatcher() {
        return this;
    }

    void report(DiagnosticEventType type) {
        dispatch(type, new HashMap<String, Object>());
    }

    void report(DiagnosticEventType type, Throwable error) {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put(ERROR_KEY, FileIO.stackTrace(error));
        dispatch(type, payload);
    }

    /** Logs a diagnostic event and hands an DiagnosticEventType to the event tracker. */
    void dispatch(Enum<?> type, Map<String, Object> payload) {
        Logger.debug(TAG, type + " " + payload);
        EventTracker tracker = eventTracker;
        if (tracker != null && type instanceof DiagnosticEventType) {
            tracker.trackEvent((DiagnosticEventType) type, payload);
        }
    }

    ConfigContext getRuntime() {
        return this;
    }

    /** The time a config is received (see now()). */
    long getAppVersion() {
        return now();
    }

    /** The uptime stamp a config is received at (see end()). */
    long getSdkVersion() {
        return end();
    }

    /** Runs the task on the main thread, or on the background scheduler. */
    void post(ThreadKind kind, Task task) {
        if (kind == ThreadKind.MAIN) {
            MainThread.post(TAG, task);
        } else {
            scheduler.execute(() -> MainThread.execute(TAG, task));
        }
    }

    ConfigContext getScheduler() {
        return this;
    }

    DelayedTask addListener(Task task) {
        return createTask(task);
    }

    @Override
    public TaskFactory getTaskFactory() {
        return this;
    }

    @Override
    public DelayedTask createTask(Task task) {
        return new DelayedTask(scheduler, task);
    }

    @Override
    public Timeline getTimeline() {
        return this;
    }

    /** Wall-clock time in ms. */
    @Override
    public long now() {
        return System.currentTimeMillis();
    }

    @Override
    public long adjust(long time, long offset) {
        return time + offset;
    }

    /** The uptime clock in ms, which changes of the wall clock do not move. */
    @Override
    public long end() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public Session getSession() {
        return this;
    }

    /** The id of this process's session. */
    @Override
    public int getId() {
        return sessionId;
    }

    @Override
    public Dispatcher getDispatcher() {
        return this;
    }

    /** Bound handlers run on the main thread. */
    @Override
    public void checkThread() {
        if (!DeviceUtils.isMainThread()) {
            Logger.warning(TAG, Thread.currentThread().getName());
        }
    }
}
