/*
 * Checks the lifecycle pieces: ActivityTracker's foreground and background events as a Robolectric
 * activity moves through its states, ActivityTaskRunner's queueing of callbacks until an activity
 * is resumed, and the scheduling rules of DelayedTask and RepeatingTask. The timer tests share one
 * single-thread scheduled executor, which tearDown shuts down together with clearing the static
 * Apptimize.client. The tests use real sleeps and the polling helper waitFor, so timings are loose
 * bounds rather than exact instants.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * DelayedTask and RepeatingTask schedule their runs on this executor; shutdownNow in tearDown
     * drops any still-pending run so it cannot fire during a later test.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @After
    public void tearDown() {
        Apptimize.client = null;
        executor.shutdownNow();
    }

    /**
     * Polls every 20 ms for up to 3 seconds, then asserts the condition once more, so a timeout
     * fails the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Each run of the returned Task adds one to the counter, which lets a test count how many
     * times a scheduled task actually fired.
     */
    static Task counting(final AtomicInteger runs) {
        return new Task() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
    }

    @Test
    public void activityMovesAppToForegroundThenBackgroundAndRunsWork() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions());
        // A copy-on-write list because the listener may add to it while the test thread reads it
        // in waitFor.
        final List<Object> seen = new CopyOnWriteArrayList<>();
        Apptimize.activityTracker.addListener(new AppStateListener() {
            @Override
            public void onEnteredBackground() {
                seen.add("background");
            }

            @Override
            public void onEnteredForeground(Activity activity) {
                seen.add(activity);
            }
        });
        assertFalse(Apptimize.activityTracker.isInForeground());
        // setup() drives the activity through create, start and resume, which is what turns the
        // tracker to foreground.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        final Activity activity = controller.get();
        assertTrue(Apptimize.activityTracker.isInForeground());
        final List<Activity> ranOn = new ArrayList<>();
        // An activity is resumed at this point, so both run and runOnActivity execute at once, and
        // the assertions just below need no waiting.
        Apptimize.taskRunner.run(new ActivityCallback() {
            @Override
            public void onActivity(Activity a) {
                ranOn.add(a);
            }
        });
        final AtomicInteger tasks = new AtomicInteger();
        Apptimize.taskRunner.runOnActivity(counting(tasks));
        assertEquals(Arrays.asList(activity), ranOn);
        assertEquals(1, tasks.get());

        // The tracker does not switch to background on stop; it decides later, so the test polls
        // for the change.
        controller.pause().stop();
        assertTrue(Apptimize.activityTracker.isInForeground()); // background only after the 600 ms check
        waitFor(() -> !Apptimize.activityTracker.isInForeground());
        // Waits for both events before checking order: the foreground event carrying the activity
        // comes first, then "background".
        waitFor(() -> seen.size() == 2);
        assertEquals(Arrays.<Object>asList(activity, "background"), seen);
    }

    @Test
    public void runnerQueuesWorkUntilAnActivityIsAttached() {
        // A runner built directly, without setup; the activities are created with get() only, so
        // the runner sees just the onResume and onPause calls made by hand below.
        final ActivityTaskRunner runner = new ActivityTaskRunner();
        final List<String> log = new ArrayList<>();
        final Activity first = Robolectric.buildActivity(Activity.class).get();
        final Activity second = Robolectric.buildActivity(Activity.class).get();
        runner.run(new ActivityCallback() {
            @Override
            public void onActivity(Activity a) {
                log.add(a == first ? "first" : "other");
                // a callback run from inside a callback runs at once, on the same activity
                runner.run(new ActivityCallback() {
                    @Override
                    public void onActivity(Activity inner) {
                        log.add(inner == first ? "nested" : "nested-other");
                    }
                });
                log.add("after");
            }
        });
        // No activity is attached yet, so the callback is held rather than run.
        assertTrue(log.isEmpty());
        // Resuming attaches first and drains the held callback; the nested run executes inline, so
        // "nested" lands before "after".
        runner.onResume(first);
        assertEquals(Arrays.asList("first", "nested", "after"), log);

        runner.onPause(second); // not the attached one: no effect
        // Pausing the attached activity detaches it, so the next callback is held again until
        // second resumes.
        runner.onPause(first);
        log.clear();
        runner.run(new ActivityCallback() {
            @Override
            public void onActivity(Activity a) {
                log.add(a == second ? "second" : "other");
            }
        });
        assertTrue(log.isEmpty());
        runner.onResume(second);
        assertEquals(Arrays.asList("second"), log);
    }

    @Test
    public void delayedTaskRunsWithinRunsLaterAndCancels() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        DelayedTask task = new DelayedTask(executor, counting(runs));
        // requestRunWithin can only bring a pending run earlier and requestRunLater can only push
        // it later; here the 10 s run becomes a 50 ms run, and the later 10 s "within" leaves it
        // at 50 ms.
        task.requestRunLater(10_000L);
        task.requestRunWithin(50L);      // pre-empts the later run
        task.requestRunWithin(10_000L);  // does not postpone it
        waitFor(() -> runs.get() == 1);
        task.requestRunWithin(50L);      // once run, a request schedules anew
        waitFor(() -> runs.get() == 2);

        task.requestRunWithin(50L);
        // Trace: run due at 50 ms, then pushed to 400 ms; asking later for 50 ms does not pull it
        // back, so at 200 ms the count is still 2.
        task.requestRunLater(400L);      // postpones the pending run
        task.requestRunLater(50L);       // does not bring it forward
        Thread.sleep(200L);
        assertEquals(2, runs.get());
        task.cancel();
        // After cancel, triggerNow is expected to run nothing, which the 400 ms wait confirms with
        // the count still at 2.
        task.triggerNow();
        Thread.sleep(400L);
        assertEquals(2, runs.get());
    }

    @Test
    public void repeatingTaskRunsAtItsIntervalUntilDestroyed() throws Exception {
        // A wall-clock Clock whose toClockTime is the identity, so the last-run times given to
        // RepeatingTask are directly comparable with now().
        Clock clock = new Clock() {
            @Override
            public long now() {
                return System.currentTimeMillis();
            }

            @Override
            public long toClockTime(long wallClockMillis) {
                return wallClockMillis;
            }
        };
        final AtomicInteger overdue = new AtomicInteger();
        // Last run 60 s ago with a 10 s interval means the next run was due 50 s ago, so starting
        // runs it straight away.
        RepeatingTask late = new RepeatingTask(executor, counting(overdue), System.currentTimeMillis() - 60_000L, clock);
        late.setIntervalMillis(10_000L);
        late.startImmediately();          // the interval has long passed: runs at once
        waitFor(() -> overdue.get() == 1);
        late.destroy();

        final AtomicInteger runs = new AtomicInteger();
        RepeatingTask task = new RepeatingTask(executor, counting(runs), System.currentTimeMillis(), clock);
        // Setting the interval before start schedules nothing, since the task is not running yet.
        task.setIntervalMillis(10_000L);  // paused: nothing scheduled
        // The last run is "now", so the next one is due 10 s later and none happens within the 300
        // ms sleep.
        task.startImmediately();          // just ran: waits for the interval
        Thread.sleep(300L);
        assertEquals(0, runs.get());
        // The next run is measured from the last run, which is already over 300 ms back, so a 100
        // ms interval makes it due at once and then every 100 ms.
        task.setIntervalMillis(100L);     // a shorter interval reschedules from the last run
        waitFor(() -> runs.get() >= 3);
        task.destroy();
        int stopped = runs.get();
        // After destroy, start no longer schedules anything, so the count stays where it stopped.
        task.start();
        Thread.sleep(300L);
        assertEquals(stopped, runs.get());
    }
}
