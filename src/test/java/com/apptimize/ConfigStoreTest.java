/*
 * Drives ConfigStore.submitUpdate with experiment configs built through the private
 * ExperimentConfig constructor from JSON node classes, then drains the main looper so the posted
 * work updates the snapshot, the observers and the manager's entries. section and config build the
 * input, context gives an empty evaluation context, and apply combines submission, looper draining
 * and reading the active ids. The tests check that nothing changes before the looper runs, how
 * allocation, forced ids and undecidable targeting choose variants, and that Sampler draws are
 * repeatable per device and spread roughly by rate.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    /**
     * Static, so it keeps counting across tests and every config built gets a new revision.
     */
    private static int revision;

    /** A section admitting a share of devices, with one variant holding one setting; rules "[{}]" never hold. */
    static String section(double allocation, long id, String key, String value, String rules) {
        // Unquoted keys and single quotes are accepted by org.json's lenient parser; for example,
        // section(1, 7, "/exp", "variantA", "[]") admits every device to variant 7, which sets
        // /exp to variantA.
        return "{allocation:" + allocation + ",seed:'s" + id + "',variants:[{id:" + id + ",targeting:" + rules
                + ",settings:[{key:'" + key + "',value:'" + value + "'}]}]}";
    }

    /** A config built from the node classes (ExperimentConfig.fromJson cannot succeed: its keys are all ""). */
    static ExperimentConfig config(String sections, String overrides, String conditions) throws Exception {
        // The eleven arguments are, in order: 4, a label, the next revision, an empty list,
        // ["config"], empty targeting and audience rules, overrides, sections, an empty list and
        // conditions.
        Constructor<ExperimentConfig> c = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class, int.class,
                List.class, List.class, TargetingRules.class, AudienceRules.class, List.class, List.class, List.class, List.class);
        c.setAccessible(true);
        // An empty string argument becomes "[]", so that list stays empty.
        JSONArray s = new JSONArray("[" + sections + "]");
        JSONArray o = new JSONArray("[" + overrides + "]");
        JSONArray k = new JSONArray("[" + conditions + "]");
        List<SectionConfig> sectionList = new ArrayList<>();
        List<OverrideConfig> overrideList = new ArrayList<>();
        List<ConditionConfig> conditionList = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) {
            sectionList.add(SectionConfig.fromJson(s.getJSONObject(i), null));
        }
        for (int i = 0; i < o.length(); i++) {
            overrideList.add(OverrideConfig.fromJson(o.getJSONObject(i), null));
        }
        for (int i = 0; i < k.length(); i++) {
            conditionList.add(ConditionConfig.fromJson(k.getJSONObject(i), null));
        }
        JSONObject empty = new JSONObject();
        return c.newInstance(4, "label", ++revision, Collections.emptyList(), Arrays.asList("config"),
                TargetingRules.fromJson(empty, null), AudienceRules.fromJson(empty, null), overrideList, sectionList,
                Collections.emptyList(), conditionList);
    }

    static EvaluationContext context() {
        // Empty maps and lists, the default remote config and -1 give each evaluation a blank
        // starting state.
        return new EvaluationContext(Apptimize.manager, new HashMap<>(), new HashMap<>(), new HashMap<>(),
                new ArrayList<>(), new HashMap<>(), RemoteConfig.DEFAULT, -1);
    }

    /** Submits the config to the store setup built (with explicit ids, if any) and runs what it posted. */
    static Set<Long> apply(ExperimentConfig config, Long... ids) {
        // The ids passed in become the forced set; with none it is empty.
        Apptimize.configStore.submitUpdate(config, "env", null, new ConfigUpdate(new HashMap<>(), new ArrayList<>(), -1L),
                new HashSet<>(Arrays.asList(ids)), false, context(), null);
        ShadowLooper.idleMainLooper();
        return Apptimize.configStore.getActiveIds();
    }

    @Before
    public void setUp() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions());
    }

    @After
    public void tearDown() {
        Apptimize.client = null;
    }

    @Test
    public void appliesConfigToSnapshotObserversAndEntries() throws Exception {
        AtomicInteger told = new AtomicInteger();
        Apptimize.configStore.addObserver(new ConfigObserver() {
            @Override
            public void onConfigUpdated() {
                told.incrementAndGet();
            }

            @Override
            public void onProcessTransition(ProcessState from, ProcessState to, ProcessCallback onOtherProcess) {
            }
        });
        ExperimentConfig config = config(section(1, 7, "/exp", "variantA", "[]"), "", "");
        Apptimize.configStore.submitUpdate(config, "env", null, new ConfigUpdate(new HashMap<>(), new ArrayList<>(), -1L),
                new HashSet<Long>(), false, context(), null);
        // submitUpdate only posts its work, so until the looper runs there are no notifications
        // and no entry.
        assertEquals(0, told.get());
        assertNull(Apptimize.manager.findEntry("/exp"));
        ShadowLooper.idleMainLooper();
        // told of the new snapshot, and again with the results
        assertTrue(told.get() > 0);
        assertEquals(config, Apptimize.configStore.getActiveResult().getRollout());
        assertEquals(Collections.singleton(7L), Apptimize.configStore.getActiveIds());
        assertEquals("variantA", Apptimize.configStore.getSnapshot().getStates().get("/exp").getValue());
        assertEquals(Long.valueOf(7), Apptimize.configStore.getSnapshot().getKeyIds().get("/exp"));
        assertEquals("variantA", Apptimize.manager.findEntry("/exp").getVariantName());
    }

    @Test
    public void allocationForcedIdsAndFailingRulesDecideVariants() throws Exception {
        // /a admits every device, /b admits none, and /c carries the rule list [{}].
        String sections = section(1, 1, "/a", "x", "[]") + "," + section(0, 2, "/b", "y", "[]") + ","
                + section(1, 3, "/c", "z", "[{}]");
        // Allocation 1 admits, 0 does not; a rule that cannot be decided (every rule parses to an unknown one) excludes.
        assertEquals(Collections.singleton(1L), apply(config(sections, "", "")));
        assertNull(Apptimize.manager.findEntry("/b"));
        assertNull(Apptimize.manager.findEntry("/c"));
        // Forced ids decide the variants alone, whatever the allocation and rules say.
        assertEquals(new HashSet<>(Arrays.asList(2L, 3L)), apply(config(sections, "", ""), 2L, 3L));
        // With ids 2 and 3 forced, /b gains an entry and /a loses its own.
        assertNotNull(Apptimize.manager.findEntry("/b"));
        assertNull(Apptimize.manager.findEntry("/a"));
    }

    @Test
    public void samplerDrawIsStablePerDeviceAndSpread() throws Exception {
        // The conditions are: all at rate 1, none at rate 0, half at rate 0.5, and ruled with
        // rules that never hold.
        List<ConditionConfig> conditions = config("", "", "{key:'all',rate:1},{key:'none',rate:0},{key:'half',rate:0.5},"
                + "{key:'ruled',targeting:[{}]}").getConditions();
        int in = 0;
        for (int i = 0; i < 200; i++) {
            // Two samplers for the same device string must draw the same results.
            Sampler first = new Sampler("device" + i);
            Sampler second = new Sampler("device" + i);
            first.sample(conditions, context());
            second.sample(conditions, context());
            assertEquals(first.getSamples(), second.getSamples());
            assertTrue(first.getSamples().get("all"));
            assertFalse(first.getSamples().get("none"));
            assertFalse(first.getSamples().get("ruled"));
            in += first.getSamples().get("half") ? 1 : 0;
        }
        // At rate 0.5, 200 devices should give about 100 hits; the band of 60 to 140 allows for
        // spread.
        assertTrue("half sampled in: " + in, in > 60 && in < 140);
    }
}
