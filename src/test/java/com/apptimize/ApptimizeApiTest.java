/*
 * Exercises the public Apptimize calls against a client that setup builds before each test, with
 * Apptimize.client cleared before setup and again in tearDown. Settings reach the client without a
 * download: apply hands them to the config store's private applySnapshot method, then drains the
 * main looper so observers have run before the test reads code-block results, variables, flags,
 * ids or attributes. The attribute test also starts a local HTTP server, which tearDown stops.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/** Jobs 2-6 of issue 13 through Apptimize.setup and the public calls. */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null unless a test starts a server, which is why tearDown checks it before stopping.
     */
    private StandInServer server;

    /** A code-block test: one method per variant. */
    public static class Blocks extends ApptimizeTest {
        /**
         * Records each variant method runTest calls, in order, so a test can compare the sequence
         * of calls.
         */
        final List<String> ran = new ArrayList<>();
        @Override public void baseline() { ran.add("baseline"); }
        public void variant() { ran.add("variant"); }
        /**
         * Throws so a test can check that runTest passes a variant's exception on to its caller.
         */
        public void boom() { throw new IllegalStateException("boom"); }
    }

    @Before
    public void setUp() {
        // Cleared so that setup never runs with a client left over from an earlier test;
        // setupAgain does the same.
        Apptimize.client = null;
        Apptimize.setup(app, "key", new ApptimizeOptions());
    }

    @After
    public void tearDown() {
        Apptimize.client = null;
        if (server != null) server.stop();
    }

    private static String tag(Class<?> type, String name) {
        // Builds the setting key for a variable of the given Java type, with no middle segment, so
        // apply can target a variable by name.
        return DebugFlags.makeTag(VarAccessor.typeOf(type), null, name);
    }

    /**
     * Puts the settings (tag, value, ...), read as a config's settings are, into the store's snapshot, enrolled in
     * variant 7, and tells the observers.
     */
    private static void apply(Object... settings) throws Exception {
        // Each (tag, value) pair becomes one ConditionSet read from {"key": tag, "value": value};
        // an odd count of arguments fails on settings[i + 1].
        Map<String, ConditionSet> states = new HashMap<>();
        Map<String, Long> ids = new HashMap<>();
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            states.put(key, ConditionSet.fromJson(new JSONObject().put("key", key).put("value", settings[i + 1]), null));
            // Every key is tied to experiment id 7, which is also the one enrolled id passed
            // below.
            ids.put(key, 7L);
        }
        Method m = ConfigStore.class.getDeclaredMethod("applySnapshot", ConfigResult.class, Map.class, Map.class,
                Map.class, Set.class, Set.class, List.class);
        m.setAccessible(true);
        // The changed keys are the same keys as the states; the config result, the third map and
        // the list are passed as null.
        m.invoke(Apptimize.configStore, null, states, null, ids, Collections.singleton(7L), states.keySet(), null);
        // Observers are told on the main looper, so the values set here are visible only after it
        // has been drained.
        ShadowLooper.idleMainLooper();
    }

    private void setupAgain(ApptimizeOptions options) {
        Apptimize.client = null;
        Apptimize.setup(app, "key", options);
    }

    @Test
    public void runTestRunsTheVariantElseBaselineAndRethrows() throws Exception {
        Blocks test = new Blocks();
        // No setting exists yet, so this run calls baseline.
        Apptimize.runTest("t", test);
        // The code-block tag's kind is a hidden string "", so the tag is "/" + name.
        apply(DebugFlags.makeTag("", null, "t"), "variant", "/u", "missing", "/b", "boom");
        // "t" now runs variant, and "u" names "missing", which Blocks lacks, so it falls back to
        // baseline, giving the list baseline, variant, baseline.
        Apptimize.runTest("t", test);
        Apptimize.runTest("u", test);
        assertEquals(Arrays.asList("baseline", "variant", "baseline"), test.ran);
        try {
            // "b" selects boom, whose IllegalStateException reaches the caller with its message
            // unchanged.
            Apptimize.runTest("b", test);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("boom", expected.getMessage());
        }
    }

    @Test
    public void variablesRegisterAndTakeEntryValueOrDefaultWithMismatchReported() throws Exception {
        ApptimizeVar<Integer> n = ApptimizeVar.createInteger("apiInt", 1);
        // A second create under the same name returns the first instance, so its default stays 1
        // and not 2.
        assertSame(n, ApptimizeVar.createInteger("apiInt", 2));
        assertTrue(VariableRegistry.getAll().get("apiInt").contains(n));
        ApptimizeVar<String> s = ApptimizeVar.createString("apiStr", "d");
        assertEquals(1, (int) n.value());

        AtomicInteger events = new AtomicInteger();
        // The listener counts events rather than reading them, because only the count can be
        // checked.
        Apptimize.manager.addExperimentListener(new ExperimentListener((RemoteMessenger) null) {
            @Override
            void onEvents(List<JSONObject> batch) {
                events.addAndGet(batch.size());
            }
        });
        ApptimizeVar<Boolean> b = ApptimizeVar.createBoolean("apiBool", true);
        // apiStr gets an integer under a string tag, and apiBool gets a string under a boolean
        // tag, so both are mismatched.
        apply(tag(Integer.class, "apiInt"), 5, tag(String.class, "apiStr"), 6, tag(Boolean.class, "apiBool"), "no");
        assertEquals(5, (int) n.value());
        // a string under a variable's tag is a mistyped variable, not a test
        assertTrue(b.value());
        assertFalse(Apptimize.getTestInfo().containsKey("apiBool"));
        // Flushing and then zeroing the counter leaves only events caused by the next read.
        Apptimize.manager.flushEvents();
        events.set(0);
        // The entry under apiStr holds an integer, so value() falls back to the default "d" and
        // records one mismatch event.
        assertEquals("d", s.value());
        // The event's keys are hidden strings (""), so only the count of events shows the report.
        Apptimize.manager.flushEvents();
        assertEquals(1, events.get());
    }

    @Test
    public void featureFlagAndIntegerByName() throws Exception {
        // An unknown flag reads false, and an unknown integer returns the default passed in.
        assertFalse(Apptimize.isFeatureFlagOn("apiFlag"));
        assertEquals(3, Apptimize.getIntegerVariable("apiN", 3));
        apply(tag(Boolean.class, "apiFlag"), true, tag(Integer.class, "apiN"), 9);
        assertTrue(Apptimize.isFeatureFlagOn("apiFlag"));
        assertEquals(9, Apptimize.getIntegerVariable("apiN", 3));
    }

    @Test
    public void userIdsPersistAndDeviceIdIsStable() throws Exception {
        String device = Apptimize.getDeviceId();
        assertNotNull(device);
        Apptimize.setUserId("u1");
        assertEquals("u1", Apptimize.getUserId());
        // The device id and the user id both survive a second setup, so both are persisted rather
        // than held only in memory.
        setupAgain(new ApptimizeOptions());
        assertEquals(device, Apptimize.getDeviceId());
        assertEquals("u1", Apptimize.getUserId());

        Apptimize.setCustomerUserId("c1");
        setupAgain(new ApptimizeOptions());
        // No getter for the customer user id is shown, so the field is read by reflection.
        Field customer = ExperimentManager.class.getDeclaredField("customerUserId");
        customer.setAccessible(true);
        assertEquals("c1", customer.get(Apptimize.manager));
        // The preference keys of device id and customer user id are both a hidden "": the one overwrites the other.
        assertEquals("c1", Apptimize.getDeviceId());
    }

    @Test
    public void attributesPerScopeAndAWriteRequestsASync() throws Exception {
        server = new StandInServer(0);
        server.start();
        // Setup is redone so that the messenger talks to the local server.
        setupAgain(new ApptimizeOptions().setServerUrl(server.baseUrl()));
        Apptimize.setUserAttribute("a", 1);
        // The custom scope keeps its own "a", so the default scope's value of 1 is untouched.
        Apptimize.setScopedAttributes(AttributeScope.CUSTOM, Collections.<String, Object>singletonMap("a", "c"));
        assertEquals(1, Apptimize.getUserAttribute("a"));
        assertEquals(Collections.singletonMap("a", 1), Apptimize.getAttributes(AttributeScope.DEFAULT));
        assertEquals(Collections.singletonMap("a", "c"), Apptimize.getAttributes(AttributeScope.CUSTOM));
        // Clearing the custom scope leaves the default scope's "a" in place.
        Apptimize.clearAttributes(AttributeScope.CUSTOM);
        assertTrue(Apptimize.getAttributes(AttributeScope.CUSTOM).isEmpty());
        assertEquals(1, Apptimize.getUserAttribute("a"));
        // Setting null removes the attribute, so the next read returns null.
        Apptimize.setUserAttribute("a", null);
        assertNull(Apptimize.getUserAttribute("a"));

        // In the foreground (as setup's listener sets it) the live channel opens; once stopped, a write opens it again.
        Apptimize.messenger.setActive(false);
        assertEquals(1, server.await("OPEN", 1, 5000).size());
        Transport transport = Apptimize.messenger.transport;
        // stop is called while holding the transport's monitor.
        synchronized (transport) {
            transport.stop();
        }
        Apptimize.setUserAttribute("b", 2);
        // The attribute write opens the channel again, so the server now sees a second OPEN.
        assertEquals(2, server.await("OPEN", 2, 5000).size());
    }
}
