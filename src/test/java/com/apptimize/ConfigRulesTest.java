/*
 * Checks serialization round trips and small helpers. RemoteConfig and ConfigResult are written to
 * JSON and read back to show which fields survive. ConfigMap is driven through merge, filter,
 * scope removal and JSON to show that its scopes stay apart and that filtering blocks a concurrent
 * writer. JsonUtils conversions are checked in both directions with nulls, nesting and number
 * widening, and string helpers reached by reflection must map empty input to empty output once
 * their classes are initialized.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Config round trips, ConfigMap scopes, JsonUtils conversions and the string helpers on "". */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    // Every JSON key of RemoteConfig is a hidden "", so toJson keeps only the last field written and
    // fromJson reads that one value for every field its type fits.
    @Test
    public void remoteConfigRoundTripKeepsTheLastFieldWritten() throws Exception {
        Map<String, String> overrides = singletonMap("k", "v");
        // Every one of the ten fields is set, yet toJson gives only one entry, the last one
        // written.
        RemoteConfig full = new RemoteConfig(1L, 2L, 3L, 4L, asList("ik"), asList("ek"), asList("it"), asList("et"),
                overrides, asList("e1"));
        assertEquals(1, full.toJson().length());
        RemoteConfig back = RemoteConfig.fromJson(full.toJson());
        List<String> ids = asList("e1");
        // The single stored value is the list ["e1"], so all five list fields read back as ["e1"],
        // while the four Long fields and the overrides map read back as null.
        assertEquals(new RemoteConfig(null, null, null, null, ids, ids, ids, ids, null, ids), back);
        assertEquals(ids, back.excludedKeys);
        assertEquals(ids, back.experimentIds);
        // A config read back this way reports only the CORE feature.
        assertEquals(Collections.singleton(Feature.CORE), back.getFeatures());
        // configs that differ only in their excluded keys or experiment ids differ
        assertFalse(full.equals(new RemoteConfig(1L, 2L, 3L, 4L, asList("ik"), asList("ek2"), asList("it"),
                asList("et"), overrides, asList("e1"))));
        // Changing only the experiment ids from e1 to e2 also breaks equality, so equals compares
        // that field too.
        assertFalse(full.equals(new RemoteConfig(1L, 2L, 3L, 4L, asList("ik"), asList("ek"), asList("it"),
                asList("et"), overrides, asList("e2"))));

        // Here the overrides map is the last field written, so it alone comes back; the Long 1 is
        // lost.
        RemoteConfig mapOnly = new RemoteConfig(1L, null, null, null, null, null, null, null, overrides, null);
        assertEquals(new RemoteConfig(null, null, null, null, null, null, null, null, overrides, null),
                RemoteConfig.fromJson(mapOnly.toJson()));
        // The last Long written is 4, so all four Long fields read back as 4.
        RemoteConfig timing = new RemoteConfig(1L, 2L, 3L, 4L, null, null, null, null, null, null);
        assertEquals(new RemoteConfig(4L, 4L, 4L, 4L, null, null, null, null, null, null),
                RemoteConfig.fromJson(timing.toJson()));
        try {
            // Reading a list whose entries are "a" and "" throws ConfigException.
            RemoteConfig.fromJson(new JSONObject().put("", new JSONArray().put("a").put("")));
            fail();
        } catch (ConfigException expected) {
            // an empty list entry is refused
        }
    }

    @Test
    public void configResultRoundTripKeepsOnlyTheHash() throws Exception {
        // A rollout with revision 4 and empty JSON, enough to construct a ConfigResult.
        BaseConfig rollout = new BaseConfig() {
            public JSONObject toJson() { return new JSONObject(); }
            public int getRevision() { return 4; }
            public List<String> getNames() { return null; }
            public List<ViewChangeSet> getEntries() { return null; }
        };
        ConfigResult config = new ConfigResult("n", "c", null, 5L, 6L, rollout,
                Collections.singleton(7L), "h", false);
        JSONObject json = config.toJson();
        // Only the hash "h" remains in the JSON.
        assertEquals(1, json.length());
        assertEquals("h", json.get(""));
        try {
            ConfigResult.fromJson(json, new ConfigContext(null, null, null));
            fail();
        } catch (Exception expected) {
            // the rollout is read from the same "" key, which now holds a string
            assertTrue(expected instanceof JSONException);
        }
    }

    @Test
    public void configMapKeepsScopesApart() throws Exception {
        // Scopes are written and read separately; view and filter return flat keys with a scope
        // prefix.
        ConfigMap map = new ConfigMap();
        Map<String, Object> values = new HashMap<>();
        values.put("a", 1);
        values.put("b", "x");
        // merge returns true only when it changed something, so merging the same values again
        // returns false.
        assertTrue(map.merge(AttributeScope.DEFAULT, values));
        assertFalse(map.merge(AttributeScope.DEFAULT, values));
        assertTrue(map.merge(AttributeScope.CUSTOM, singletonMap("a", (Object) 2)));
        assertEquals(1, map.getValue(AttributeScope.DEFAULT, "a"));
        assertEquals(singletonMap("a", 2), map.getScopedValues(AttributeScope.CUSTOM));
        // A null value removes "b" and returns true; a null for the absent key "zz" changes
        // nothing and returns false.
        assertTrue(map.merge(AttributeScope.DEFAULT, singletonMap("b", null)));
        assertFalse(map.merge(AttributeScope.DEFAULT, singletonMap("zz", null)));
        assertEquals(singletonMap("a", 1), map.getScopedValues(AttributeScope.DEFAULT));

        // Flat keys carry the scope as a prefix: default "a" is "d.a" and custom "a" is "c.a".
        Map<String, Object> all = new HashMap<>();
        all.put("d.a", 1);
        all.put("c.a", 2);
        // newFilter admits every entry, so the result is the whole flat map.
        assertEquals(all, map.filter(ConfigMap.newFilter()));
        assertEquals(singletonMap("c.a", 2), map.filter(e -> e.getKey().startsWith("c.")));
        // The JSON round trip keeps both scopes.
        assertEquals(all, ConfigMap.fromJson(map.toJson()).view());
        // filter reads under the map's lock: a merge from another thread waits until it is done
        final ConfigMap shared = ConfigMap.fromJson(map.toJson());
        final Thread writer = new Thread(() -> shared.merge(AttributeScope.CUSTOM, singletonMap("b", (Object) 3)));
        // The first predicate call starts the writer and waits up to 200 ms; because filter holds
        // the map's lock, the writer's merge waits, so the result still lacks "c.b".
        assertEquals(all, shared.filter(e -> {
            if (writer.getState() == Thread.State.NEW) {
                writer.start();
                try {
                    writer.join(200);
                } catch (InterruptedException ie) {
                    throw new AssertionError(ie);
                }
            }
            return true;
        }));
        // Once filter returns, the writer finishes and custom "b" is 3.
        writer.join();
        assertEquals(3, shared.getValue(AttributeScope.CUSTOM, "b"));

        // Removing the custom scope leaves the default scope as it was.
        map.removeScoped(AttributeScope.CUSTOM);
        assertTrue(map.getScopedValues(AttributeScope.CUSTOM).isEmpty());
        assertEquals(singletonMap("a", 1), map.getScopedValues(AttributeScope.DEFAULT));
        // fromPrefixedJson places plain keys in the default scope, so "k" becomes "d.k".
        assertEquals(singletonMap("d.k", true),
                ConfigMap.fromPrefixedJson(new JSONObject().put("k", true)).view());
    }

    @Test
    public void jsonUtilsConvertBothWays() throws Exception {
        JSONObject json = new JSONObject("{\"i\":1,\"s\":\"x\",\"n\":null,\"a\":[1,{\"b\":2},null],\"o\":{\"c\":true}}");
        Map<Object, Object> map = JsonUtils.toMap(json);
        // Integers come back as Long (1 becomes 1L), and a JSON null stays as a key mapped to
        // null.
        assertEquals(1L, map.get("i"));
        assertTrue(map.containsKey("n"));
        assertNull(map.get("n"));
        // Nested arrays and objects are converted recursively, with null elements kept.
        assertEquals(asList(1L, singletonMap("b", 2L), null), map.get("a"));
        assertEquals(singletonMap("c", true), map.get("o"));
        Map<String, Object> raw = JsonUtils.toStringMap(json);
        // toStringMap does not convert values: JSONObject.NULL and the JSONArray pass through as
        // they are.
        assertSame(JSONObject.NULL, raw.get("n"));
        assertTrue(raw.get("a") instanceof JSONArray);
        // toTypedMap keeps only the entries whose value has the given type, here only "s".
        assertEquals(singletonMap("s", "x"), JsonUtils.toTypedMap(json, String.class));
        assertNull(JsonUtils.unwrap(JSONObject.NULL));
        // unwrap widens Integer 5 to Long 5 and turns JSONObject.NULL into null.
        assertEquals(5L, JsonUtils.unwrap(5));
        assertTrue(JsonUtils.jsonEquals(new JSONArray("[1]"), asList(1L)));

        Map<String, Object> in = new HashMap<>();
        in.put("l", asList(1, singletonMap("k", "v")));
        in.put("z", null);
        JSONObject out = JsonUtils.toJsonObject(in);
        // toJsonObject drops entries whose value is null, while nested lists and maps become JSON
        // arrays and objects.
        assertFalse(out.has("z"));
        assertEquals("v", out.getJSONArray("l").getJSONObject(1).getString("k"));
        JSONArray array = JsonUtils.toJsonArray(asList((Object) null, "x"));
        assertEquals(2, array.length());
        // toJsonArray keeps a null element as JSON null, so the length stays 2.
        assertTrue(array.isNull(0));
        try {
            // A null key throws NullPointerException with an empty message.
            JsonUtils.toJsonObject(singletonMap(null, 1));
            fail();
        } catch (NullPointerException expected) {
            assertEquals("", expected.getMessage());
        }
    }

    /**
     * Calls a private static one-argument method by name.
     */
    private static Object call(Class<?> owner, String name, Class<?> type, Object arg) throws Exception {
        Method method = owner.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }

    @Test(timeout = 20000)
    public void stringHelpersGiveEmptyForEmptyInput() throws Exception {
        // Class.forName with initialize set to true runs each class's static initializers, so
        // static fields such as TargetingRule.strings are filled before they are read.
        for (Class<?> c : new Class<?>[] {ApptimizeClient.class, RemoteMessenger.class, ConfigStore.class,
                TargetingRule.class, SamplingStateHolder.class, StateListCodec.class, RemoteConfig.class}) {
            Class.forName(c.getName(), true, c.getClassLoader());
        }
        for (String s : TargetingRule.strings) {
            assertEquals("", s);
        }
        // Each helper maps an empty string or an empty char array to "", and toXorChars maps "" to
        // a zero-length array.
        assertEquals("", call(TargetingRule.class, "decode", String.class, ""));
        assertEquals("", call(RemoteMessenger.class, "decode", String.class, ""));
        assertEquals("", call(StateListCodec.class, "unmask", String.class, ""));
        assertEquals("", call(SamplingStateHolder.class, "decode", String.class, ""));
        assertEquals("", call(ApptimizeClient.class, "decodeChars", char[].class, new char[0]));
        assertEquals("", call(RemoteConfig.class, "fromXorChars", char[].class, new char[0]));
        assertEquals(0, ((char[]) call(RemoteConfig.class, "toXorChars", String.class, "")).length);
    }
}
