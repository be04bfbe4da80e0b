/*
 * Exercises the Apptimize SDK's event tracking, test information and listener callbacks under
 * Robolectric. Each test sets up the SDK with the application context and a key. The tracking test
 * points the SDK at a local StandInServer, which is started before every test, and checks what
 * arrives through the live socket and through an experiment listener. The other two tests feed a
 * config through ConfigStoreTest.apply and read back the info maps and the order of listener
 * calls. tearDown closes any messenger, clears Apptimize.client and stops the server, so each test
 * starts from a fresh setup.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingAndInfoTest {
    /**
     * Port 0 lets the system pick a free port, and baseUrl reads the bound port once start has
     * run.
     */
    private final StandInServer server = new StandInServer(0);

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        // The check keeps teardown from failing in a test whose setup left no messenger.
        if (Apptimize.messenger != null) {
            Apptimize.messenger.close();
        }
        Apptimize.client = null;
        server.stop();
    }

    /**
     * The config has one experiment section (variant id 7, name "exp", variant "variantA") and one
     * integer setting, num = 5, which the tests read back.
     */
    private static ExperimentConfig testConfig() throws Exception {
        return ConfigStoreTest.config(ConfigStoreTest.section(1, 7, "/exp", "variantA", "[]"),
                "{settings:[{key:'Integer/num',value:5}]}", "");
    }

    @Test
    public void trackedEventsReachTheRecordsAndTheServer() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions().setServerUrl(server.baseUrl()));
        List<JSONObject> flushed = new CopyOnWriteArrayList<>();
        // The list gathers every batch the manager flushes. It is a CopyOnWriteArrayList because
        // the polling loop below reads it while flushes may add to it from another thread.
        Apptimize.manager.addExperimentListener(new ExperimentListener((RemoteMessenger) null) {
            @Override
            void onEvents(List<JSONObject> events) {
                flushed.addAll(events);
            }
        });
        // Starting an activity brings the SDK online, and the first FRAME the server receives is
        // taken as the sign that the live channel is up.
        Robolectric.buildActivity(Activity.class).setup();
        server.await("FRAME", 1, 5000);
        assertTrue(Apptimize.messenger.isOnline());
        Apptimize.track("number", 2.5);
        Apptimize.track("event", Collections.<String, Object>singletonMap("p", 1));
        // hidden strings: the server's "ready" type is "" like the first branch, so stand in for it here
        Apptimize.messenger.setConnected(true);
        // any message has type "", taken as the first command: flush the events, which go out through the socket
        server.send("{}");
        // hidden keys: an event is written under "", which stripInternalKeys removes, so each goes out as {"":{}}
        String eventFrame = "{\"\":{}}";
        int sent = 0;
        // The loop polls every 20 ms for at most 5 seconds, until both events are seen on the
        // socket and by the listener. sent is recounted each round because received() returns a
        // snapshot of everything received so far.
        for (long end = System.currentTimeMillis() + 5000; (sent < 2 || flushed.size() < 2) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            sent = 0;
            for (StandInServer.Received frame : server.received()) {
                sent += eventFrame.equals(frame.body()) ? 1 : 0;
            }
        }
        assertEquals(2, sent);
        // Both flushed events print as {}, matching the two frames counted above.
        assertEquals(Arrays.asList("{}", "{}"), Arrays.asList(flushed.get(0).toString(), flushed.get(1).toString()));
        // A second flush with nothing queued must add no events, so the count stays at 2.
        Apptimize.manager.flushEvents();
        assertEquals(2, flushed.size());
    }

    @Test
    public void testInfoInstantUpdatesAndEnrollmentsFollowTheConfig() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions());
        // Before any config is applied, no test info exists.
        assertTrue(Apptimize.getTestInfo().isEmpty());
        ConfigStoreTest.apply(testConfig());
        ApptimizeTestInfo test = Apptimize.getTestInfo().get("exp");
        assertEquals("variantA", test.getVariantName());
        assertEquals(7, test.getVariantId());
        // The setting written as "Integer/num" in the config is found under "num". It counts as an
        // instant update with no winning variant and is the only entry.
        ApptimizeInstantUpdateOrWinnerInfo update = Apptimize.getInstantUpdateOrWinnerInfo().get("num");
        assertTrue(update.isInstantUpdate());
        assertNull(update.getWinningVariantName());
        assertEquals(1, Apptimize.getInstantUpdateOrWinnerInfo().size());
        // Enrollments are keyed by variant id 7, then by test name "exp", mapping to the variant
        // name.
        assertEquals(Collections.singletonMap(7L, Collections.singletonMap("exp", "variantA")), Apptimize.getEnrollments());
    }

    @Test
    public void listenersAreCalledAndARemovedOneIsNot() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions());
        List<String> calls = new ArrayList<>();
        Apptimize.addOnExperimentRunListener((name, variant) -> calls.add("run " + name + " " + variant));
        Apptimize.addOnTestRunListener((name, block) -> calls.add("test " + name + " " + block));
        Apptimize.addOnTestEnrollmentChangedListener((info, in) -> calls.add("enrolled " + info.getTestName() + " " + in));
        Apptimize.addOnExperimentsProcessedListener(() -> calls.add("processed"));
        // removed is kept in a variable so the same instance can be removed. The final assertion
        // checks that it is never called.
        Apptimize.OnExperimentsProcessedListener removed = () -> calls.add("removed");
        Apptimize.addOnExperimentsProcessedListener(removed);
        Apptimize.removeOnExperimentsProcessedListener(removed);
        ConfigStoreTest.apply(testConfig());
        ApptimizeTest codeBlock = new ApptimizeTest() {
            @Override
            public void baseline() {
                calls.add("baseline");
            }

            public void variantA() {
                calls.add("variantA");
            }
        };
        // The expected list shows that the run and test listeners fire only on the first run,
        // while the variant method runs both times.
        Apptimize.runTest("exp", codeBlock);
        Apptimize.runTest("exp", codeBlock);
        // Applying an empty config ends the enrollment, which gives "enrolled exp false" and a
        // second "processed".
        ConfigStoreTest.apply(ConfigStoreTest.config("", "", ""));
        assertEquals(Arrays.asList("enrolled exp true", "processed", "run exp variantA", "test exp variantA", "variantA",
                "variantA", "enrolled exp false", "processed"), calls);
        assertFalse(calls.contains("removed"));
    }
}
