/*
 * Exercises logging, method hooks, preference storage, the config gate and sampling state against
 * a Robolectric application. Logger lines are checked through ShadowLog and through a capturing
 * RemoteMessenger fed by LogReporter; hooked methods are invoked through FeatureFlags.dispatch and
 * checked on the attribute, event and location-history state of Apptimize.manager. Preferences are
 * written by one PreferenceStore or PrefsStore call and read back through fresh instances to prove
 * they persist. Every test starts from a setup at WARNING level, and tearDown resets the static
 * client, debug and trace flags and both TraceLogger fields so the next setup builds them again.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingHooksPrefsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // hooked "analytics" methods
    static void setProperty(String name, String value) {
    }

    /**
     * Empty bodies: only the Method objects matter, since the tests call FeatureFlags.dispatch on
     * them directly with their arguments.
     */
    static void purchase(String item, Map<String, Object> extras) {
    }

    void visibility() {
    }

    @Before
    public void setUp() {
        // WARNING as the local level makes info lines drop out, which the logger test relies on.
        Apptimize.setup(app, "key", new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.WARNING));
    }

    @After
    public void tearDown() throws Exception {
        Apptimize.client = null;
        BuildConfig.DEBUG_LOGGING_BOOL = false;
        TraceConfig.enabled = false;
        TraceLogger.instance = null;
        // The singleton field is private, so reflection is the only way to clear it alongside the
        // public instance field.
        Field singleton = TraceLogger.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    @Test
    public void loggerFiltersByLevelAndForwardsRemoteLines() throws Exception {
        final List<JSONObject> sent = new ArrayList<>();
        // A RemoteMessenger whose sendOrQueue just records the JSON, so LogReporter.report hands
        // its collected remote lines to the test instead of the network.
        LogReporter.setMessenger(new RemoteMessenger("k", null, null, "n", new ConnectionFactory(), Apptimize.manager,
                null, Apptimize.messenger.context, true) {
            @Override
            public void sendOrQueue(JSONObject data) {
                sent.add(data);
            }
        });
        // Remote log collection is switched on in the shared state; without it no line would be
        // forwarded.
        Apptimize.messenger.context.getState().put(StoreBacking.REMOTE_LOGS, true);
        // Clears earlier output so only this test's lines are inspected.
        ShadowLog.clear();
        Logger.infoAltTagRemote("T", "quiet");  // below both the local and the remote level
        Logger.warningAltTag("T", "loud");      // logged here only
        Logger.warningAltTagRemote("T", "sent");
        Logger.error("T", "plain");             // outside debug builds only alt-tag lines are logged
        LogReporter.report();
        List<String> printed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            printed.add(item.tag + ":" + item.msg);
        }
        List<String> forwarded = new ArrayList<>();
        for (JSONObject line : sent) {
            // Each forwarded record is flattened as level, tag, ":" and message, so a remote
            // warning with tag T and text "sent" reads "W:sent".
            forwarded.add(line.getString("level") + line.getString("tag") + ":" + line.getString("message"));
        }
        // the fixed release tag is a hidden string: ""
        assertTrue(printed.contains(":loud") && printed.contains(":sent"));
        // Neither the info line nor the plain error may appear under any tag.
        assertFalse(printed.contains(":quiet") || printed.contains(":plain") || printed.contains("T:plain"));
        assertEquals(Arrays.asList("W:sent"), forwarded);
    }

    @Test
    public void fileLoggerAndTraceFileWhenSwitchedOn() {
        // Drops the client made in setUp so the next setup runs again with both debug and trace
        // flags on.
        Apptimize.client = null;
        BuildConfig.DEBUG_LOGGING_BOOL = true;
        TraceConfig.enabled = true;
        Apptimize.setup(app, "key", new ApptimizeOptions());
        assertNotNull(TraceLogger.instance);
        // both file names are hidden strings (""): each names the files directory, so neither log file opens
        // and the SDK's data stays as it was
        assertNull(TraceLogger.instance.traceWriter);
        assertNull(TraceLogger.instance.debugWriter);
        Apptimize.b();
        FileLogger.logMessage("hello");
        FileLogger.logField("name", "value");
        File files = app.getNoBackupFilesDir();
        assertTrue(files.isDirectory() && Arrays.asList(files.list()).contains("apptimize-data.json"));
    }

    @Test
    public void hookedCallsBecomeAttributesEventsAndReachViewTracker() throws Exception {
        Method setProperty = getClass().getDeclaredMethod("setProperty", String.class, String.class);
        Method purchase = getClass().getDeclaredMethod("purchase", String.class, Map.class);
        // Hooks must be registered before dispatch; a null receiver is passed because these
        // targets are static.
        Apptimize.instrumentation.hookSetAttribute(setProperty);
        Apptimize.instrumentation.hookStandardEvent(purchase, new String[] {"item"}, "purchase", Feature.ALPHA);
        FeatureFlags.dispatch(setProperty, null, new Object[] {"plan", "gold"}, null);
        // Dispatching setProperty("plan", "gold") stores plan = gold as a custom-scoped attribute.
        assertEquals("gold", Apptimize.manager.getScopedAttribute(AttributeScope.CUSTOM, "plan"));

        // Flushes first so events queued earlier never reach the listener added next.
        Apptimize.manager.flushEvents();
        final List<JSONObject> events = new ArrayList<>();
        Apptimize.manager.addExperimentListener(new ExperimentListener((RemoteMessenger) null) {
            @Override
            void onEvents(List<JSONObject> batch) {
                events.addAll(batch);
            }
        });
        // One hooked purchase call yields exactly one event in the next flush.
        FeatureFlags.dispatch(purchase, null, new Object[] {"shoe", Collections.singletonMap("size", 9)}, null);
        Apptimize.manager.flushEvents();
        assertEquals(1, events.size()); // its keys are hidden strings (""), so the uploaded record reads {}

        Object fragment = new Object();
        // Applying trackers to a plain object records one location-history entry, which the shown
        // and hidden handlers then remove and add back.
        Apptimize.viewTracker.applyTrackers(fragment);
        assertEquals(1, Apptimize.manager.getLocationHistory().size());
        Method shown = getClass().getDeclaredMethod("visibility");
        FeatureFlags.hook(shown, new ObjectShownHandler(Apptimize.viewTracker));
        FeatureFlags.dispatch(shown, fragment, new Object[0], null);
        assertEquals(0, Apptimize.manager.getLocationHistory().size());
        FeatureFlags.hook(shown, new ObjectHiddenHandler(Apptimize.viewTracker));
        FeatureFlags.dispatch(shown, fragment, new Object[0], null); // shown removes, then hidden records again
        assertEquals(1, Apptimize.manager.getLocationHistory().size());
    }

    /**
     * In-memory preference for the key "visits"; the removed flag tells the store to drop the key
     * on the next save.
     */
    static final class Visits implements PreferenceReader<Long> {
        Long value;
        boolean removed;

        @Override
        public String getKey() {
            return "visits";
        }

        @Override
        public Long getValue() {
            return value;
        }

        @Override
        public void setValue(Long v) {
            value = v;
        }

        @Override
        public boolean isRemoved() {
            return removed;
        }
    }

    /**
     * Builds a fresh StorageFactory and PreferenceStore over the same file name, so the value read
     * comes from what an earlier save wrote, not from the saving store's memory.
     */
    private Visits load(String fileName) {
        StorageFactory file = new StorageFactory(app, fileName);
        file.getStorage().open();
        Visits visits = new Visits();
        PreferenceStore store = new PreferenceStore(Apptimize.configStore, file, Apptimize.messenger.context);
        store.register(PreferenceStore.longPrefKey, visits);
        store.load();
        return visits;
    }

    @Test
    public void preferencesAndSettingsArePersistedAndReadBack() throws Exception {
        StorageFactory file = new StorageFactory(app, "prefs.json");
        Visits visits = new Visits();
        visits.value = 42L;
        PreferenceStore store = new PreferenceStore(Apptimize.configStore, file, Apptimize.messenger.context);
        store.register(PreferenceStore.longPrefKey, visits);
        store.save();
        assertEquals(Long.valueOf(42L), load("prefs.json").value);
        // A second load reads the same 42, so loading leaves the stored value in place.
        assertEquals(Long.valueOf(42L), load("prefs.json").value); // loading keeps what is stored
        visits.removed = true;
        // Saving with removed set drops the key, and a fresh load leaves value null.
        store.save();
        assertNull(load("prefs.json").value);

        PrefsStore prefs = PrefsStore.getInstance();
        prefs.putString(app, "mode", "safe");
        assertEquals("safe", prefs.getString(app, "mode", null));
        final int[] count = new int[1];
        for (int i = 0; i < 2; i++) {
            // Each registered callback gets the preferences and an editor; the two increments take
            // count from 0 to 2, and the third callback already reads 2, so each one's edit is
            // visible to the next.
            prefs.register(app, (p, editor) -> editor.putInt("count", p.getInt("count", 0) + 1));
        }
        prefs.register(app, (p, editor) -> count[0] = p.getInt("count", 0));
        assertEquals(2, count[0]);
        // count is stored as an int, so reading it as a string falls back to the given default.
        assertEquals("none", prefs.getString(app, "count", "none")); // a value of another type
    }

    @Test
    public void safeModeGateIsAppliedAndRemembered() throws Exception {
        ConfigContext config = Apptimize.messenger.context;
        // With the last constructor flag false the store reports enabled without any check.
        assertTrue(new AppConfigStore(app, config, false, false).isEnabled()); // no checks: always on
        AppConfigStore gate = new AppConfigStore(app, config, false, true);
        // With checks on, a new store starts disabled but available, and its logMessage returns
        // false.
        assertFalse(gate.isEnabled());
        assertTrue(gate.isAvailable());
        assertFalse(gate.logMessage(ApptimizeOptions.LogLevel.INFO, "T", "m"));
        // the list keys are hidden strings (""): one list both enables this device and is saved
        gate.applyConfig(new JSONObject().put("", new JSONArray().put(ArgChecker.getUserId())));
        assertTrue(gate.isEnabled());
        assertFalse(gate.isAvailable());
        assertTrue(gate.logMessage(ApptimizeOptions.LogLevel.INFO, "T", "m"));
        // A second store built with the same arguments reads back the enabled, no-longer-available
        // state, so applyConfig persisted it.
        AppConfigStore next = new AppConfigStore(app, config, false, true);
        assertTrue(next.isEnabled());
        assertFalse(next.isAvailable());
    }

    /**
     * StatusSource stub returning fixed paused and available flags.
     */
    private static StatusSource source(final boolean paused, final boolean available) {
        return new StatusSource() {
            @Override
            public boolean isAvailable() {
                return available;
            }

            @Override
            public boolean isPaused() {
                return paused;
            }
        };
    }

    @Test
    public void samplingTierFollowsTheStatusSource() {
        String id = "00000000-0000-0000-0000-000000000001";
        // With a valid UUID, availability decides the tier: available gives ENABLED and
        // unavailable gives DISABLED, whether or not the source is paused.
        SamplingStateHolder.updateState(app, id, source(false, true));
        assertEquals(SamplingTier.ENABLED.getValue(), SamplingStateHolder.getStateValue());
        assertTrue(SamplingStateHolder.isEnabled());
        assertFalse(SamplingStateHolder.isTracked() || SamplingStateHolder.isExcluded());
        SamplingStateHolder.updateState(app, id, source(false, false));
        assertEquals(SamplingTier.DISABLED.getValue(), SamplingStateHolder.getStateValue());
        SamplingStateHolder.updateState(app, id, source(true, true));
        assertEquals(SamplingTier.ENABLED.getValue(), SamplingStateHolder.getStateValue());
        SamplingStateHolder.updateState(app, id, source(true, false));
        assertFalse(SamplingStateHolder.isEnabled());
        // An id that is not a UUID gives DISABLED even when the source is available.
        SamplingStateHolder.updateState(app, "not-a-uuid", source(false, true));
        assertEquals(SamplingTier.DISABLED.getValue(), SamplingStateHolder.getStateValue());
    }
}
