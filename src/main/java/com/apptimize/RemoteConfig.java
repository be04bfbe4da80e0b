/*
 * Holds one set of remote settings as an immutable value: four optional timings, include and
 * exclude lists for keys and tags, a string override map and an optional list of experiment ids.
 * fromJson builds an instance from a JSONObject, turning zero timings into null and rejecting
 * blank list items, and toJson writes the non-null fields back out. The constructor copies every
 * collection and derives a hash from the four key and tag lists, which isDefault compares against
 * DEFAULT. getFeatures turns the experiment ids into Feature values through a static table. JSON
 * keys, labels and messages come from the strings array, which the first static block fills when
 * the class initializes.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are compared by value, so every field is final and collections are wrapped read-only;
 * the static tables are not part of the serialized state, as static fields never are.
 */
public class RemoteConfig implements Serializable
{
    private static final String logTag = RemoteConfig.class.getSimpleName();

    /**
     * Maps each experiment id to the features it enables; filled once in the second static block
     * and afterwards only read, by getFeatures.
     */
    private static final Map<String, Feature[]> featureMap;

    /**
     * A null timing means the setting is absent; fromJson stores null in place of zero, and toJson
     * leaves null timings out.
     */
    final Long sessionTimeout;
    final Long refreshInterval;
    final Long retryDelay;
    final Long expiryInterval;
    /**
     * Each list, and the map below, is either null when absent or a read-only copy, so null and
     * empty stay distinct: an empty list is written to JSON as an empty array, while null is left
     * out.
     */
    final List<String> includedKeys;
    final List<String> excludedKeys;
    final List<String> includedTags;
    final List<String> excludedTags;
    final Map<String, String> overrides;
    /**
     * Null has its own meaning in getFeatures (every mapped feature), unlike an empty list (CORE
     * only).
     */
    final List<String> experimentIds;

    /**
     * Derived from includedKeys, excludedKeys, includedTags and excludedTags only, so timings,
     * overrides and experiment ids never affect it.
     */
    private final String hash;

    /* package */ static final List<String> defaultIncludedKeys;
    /* package */ static final List<String> defaultExcludedKeys;
    /* package */ static final List<String> defaultIncludedTags;
    /* package */ static final List<String> defaultExcludedTags;
    /* package */ static final Map<String, String> defaultOverrides;

    public static final RemoteConfig DEFAULT;
    /**
     * Built from the same four default lists as DEFAULT, so its hash is computed from identical
     * input and isDefault holds for it too.
     */
    public static final RemoteConfig EMPTY;

    /**
     * Any argument may be null. Collections are copied, so later changes to the caller's lists or
     * map do not reach this instance.
     */
    RemoteConfig(Long sessionTimeout, Long refreshInterval, Long retryDelay, Long expiryInterval, List<String> includedKeys, List<String> excludedKeys, List<String> includedTags, List<String> excludedTags, Map<String, String> overrides, List<String> experimentIds)
    {
        this.sessionTimeout = sessionTimeout;
        this.refreshInterval = refreshInterval;
        this.retryDelay = retryDelay;
        this.expiryInterval = expiryInterval;
        this.includedKeys = copyList(includedKeys);
        this.excludedKeys = copyList(excludedKeys);
        this.includedTags = copyList(includedTags);
        this.excludedTags = copyList(excludedTags);
        this.overrides = copyMap(overrides);
        // Reads the caller's lists rather than the copies; their contents are the same at this
        // point.
        hash = CryptoUtils.hashSortedSets(includedKeys, excludedKeys, includedTags, excludedTags);
        this.experimentIds = copyList(experimentIds);
    }

    /**
     * Keeps null as null so absence survives; otherwise an ArrayList copy under an unmodifiable
     * wrapper, so getters can return it directly and any attempt to change it throws
     * UnsupportedOperationException.
     */
    private static List<String> copyList(List<String> list)
    {
        return (list == null)
            ? null
            : Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * Same rule as copyList for the overrides map; the HashMap copy does not keep the source's
     * iteration order.
     */
    private static Map<String, String> copyMap(Map<String, String> map)
    {
        return (map == null)
            ? null
            : Collections.unmodifiableMap(new HashMap<>(map));
    }

    public static RemoteConfig fromJson(final JSONObject json)
    {
        // optLong returns 0 for a missing or non-numeric value, so a missing key and an explicit 0
        // both leave the timing null, while a value such as 600000 is kept as is.
        Long sessionTimeout = json.optLong(strings[31]);
        if (sessionTimeout == 0)
        {
            sessionTimeout = null;
        }

        Long refreshInterval = json.optLong(strings[28]);
        if (refreshInterval == 0)
        {
            refreshInterval = null;
        }

        Long retryDelay = json.optLong(strings[32]);
        if (retryDelay == 0)
        {
            retryDelay = null;
        }

        Long expiryInterval = json.optLong(strings[30]);
        if (expiryInterval == 0)
        {
            expiryInterval = null;
        }

        // A single blank entry in any of these arrays fails the whole parse with ConfigException
        // instead of being skipped.
        final List<String> includedKeys = readStringList(json, strings[27]);
        final List<String> excludedKeys = readStringList(json, strings[23]);
        final List<String> includedTags = readStringList(json, strings[24]);
        final List<String> excludedTags = readStringList(json, strings[26]);
        final List<String> experimentIds = readStringList(json, strings[25]);

        final Map<String, String> overrides = readStringMap(json, strings[29]);

        return new RemoteConfig(sessionTimeout, refreshInterval, retryDelay, expiryInterval, includedKeys, excludedKeys, includedTags, excludedTags, overrides, experimentIds);
    }

    /**
     * Returns null when the key is missing or its value is not an array, since optJSONArray yields
     * null then; otherwise a list, which may be empty.
     */
    private static List<String> readStringList(JSONObject json, String key)
    {
        try
        {
            JSONArray jsonList = json.optJSONArray(key);
            List<String> list = null;
            if (jsonList != null)
            {
                list = new ArrayList<>();
                for (int i = 0; i < jsonList.length(); i++)
                {
                    String item = jsonList.getString(i);
                    // Null or empty entries are rejected with a ConfigException whose message is
                    // strings[0].
                    if (item != null && !"".equals(item))
                        list.add(item);
                    else
                        throw new ConfigException(strings[0]);
                    // With DebugFlags.ENABLED set, only the first element is read; the copy loops
                    // in toJson and getFeatures stop the same way.
                    if (DebugFlags.ENABLED) break;
                }
            }
            return list;
        }
        catch (Throwable t)
        {
            // rethrow never returns; the throw keyword only satisfies the compiler, and any
            // Throwable, checked or not, leaves unchanged and unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Returns null when the key is missing or does not hold an object; the conversion of values to
     * String is left to JsonUtils.toTypedMap.
     */
    private static Map<String, String> readStringMap(JSONObject json, String key)
    {
        JSONObject jsonInfo = json.optJSONObject(key);
        Map<String, String> info = null;
        if (jsonInfo != null)
        {
            info = JsonUtils.toTypedMap(jsonInfo, String.class);
        }
        return info;
    }

    /**
     * Output keys are strings[1] through strings[10], while fromJson reads strings[23] through
     * strings[32], so a change to one key has to be made in both ranges.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        // Null fields are skipped entirely rather than written as JSON null.
        if (sessionTimeout != null)
        {
            json.put(strings[5], sessionTimeout);
        }
        if (refreshInterval != null)
        {
            json.put(strings[10], refreshInterval);
        }
        if (retryDelay != null)
        {
            json.put(strings[2], retryDelay);
        }
        if (expiryInterval != null)
        {
            json.put(strings[7], expiryInterval);
        }
        if (includedKeys != null)
        {
            JSONArray list = new JSONArray();
            for (String key : includedKeys)
            {
                list.put(key);
                if (DebugFlags.ENABLED) break;
            }
            json.put(strings[6], list);
        }
        if (excludedKeys != null)
        {
            JSONArray list = new JSONArray();
            for (String key : excludedKeys)
            {
                list.put(key);
                if (DebugFlags.ENABLED) break;
            }
            json.put(strings[1], list);
        }
        if (includedTags != null)
        {
            JSONArray list = new JSONArray();
            for (String key : includedTags)
            {
                list.put(key);
                if (DebugFlags.ENABLED) break;
            }
            json.put(strings[9], list);
        }
        if (excludedTags != null)
        {
            JSONArray list = new JSONArray();
            for (String key : excludedTags)
            {
                list.put(key);
                if (DebugFlags.ENABLED) break;
            }
            json.put(strings[8], list);
        }
        if (overrides != null)
        {
            JSONObject map = new JSONObject();
            for (Map.Entry<String, String> record : overrides.entrySet())
            {
                map.put(record.getKey(), record.getValue());
                if (DebugFlags.ENABLED) break;
            }
            json.put(strings[4], map);
        }
        if (experimentIds != null)
        {
            // Built from the whole list in one step, so unlike the loops above it copies every id
            // regardless of DebugFlags.
            JSONArray list = new JSONArray(experimentIds);
            json.put(strings[3], list);
        }
        return json;
    }

    public Long getSessionTimeout()
    {
        return sessionTimeout;
    }

    public Long getRefreshInterval()
    {
        return refreshInterval;
    }

    public Long getRetryDelay()
    {
        return retryDelay;
    }

    public Long getExpiryInterval() { return expiryInterval; }

    public List<String> getIncludedKeys()
    {
        return includedKeys;
    }

    public List<String> getExcludedKeys()
    {
        return excludedKeys;
    }

    public List<String> getIncludedTags()
    {
        return includedTags;
    }

    public List<String> getExcludedTags()
    {
        return excludedTags;
    }

    public Map<String, String> getOverrides() { return overrides; }

    public String getHash()
    {
        return hash;
    }

    /**
     * Compares only the hash, so any config whose four key and tag lists give DEFAULT's hash
     * counts as default, whatever its timings, overrides or experiment ids.
     */
    public boolean isDefault()
    {
        return getHash().equals(RemoteConfig.DEFAULT.getHash());
    }

    /**
     * Compares all ten fields but not the hash, which follows from four of them; a new field has
     * to be added here, in hashCode, toString, toJson and fromJson together.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof RemoteConfig))
        {
            return false;
        }
        RemoteConfig c = (RemoteConfig) o;
        return Equality.equal(sessionTimeout, c.getSessionTimeout()) &&
               Equality.equal(refreshInterval, c.getRefreshInterval()) &&
               Equality.equal(retryDelay, c.getRetryDelay()) &&
               Equality.equal(expiryInterval, c.getExpiryInterval()) &&
               Equality.equal(includedKeys, c.getIncludedKeys()) &&
               Equality.equal(excludedKeys, c.getExcludedKeys()) &&
               Equality.equal(includedTags, c.getIncludedTags()) &&
               Equality.equal(excludedTags, c.getExcludedTags()) &&
               Equality.equal(overrides, c.getOverrides()) &&
               Equality.equal(experimentIds, c.experimentIds);
    }

    /**
     * Covers the same ten fields as equals, so equal configs get equal hash codes.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(sessionTimeout, refreshInterval, retryDelay, expiryInterval, includedKeys, excludedKeys,
            includedTags, excludedTags, overrides, experimentIds);
    }

    /**
     * Labels come from strings[12] to strings[22], and the text ends with a quote and a closing
     * brace after the hash.
     */
    @Override
    public String toString()
    {
        return new StringBuilder().append(strings[20]).append(sessionTimeout).append(strings[12]).append(refreshInterval)
            .append(strings[22]).append(retryDelay).append(strings[18]).append(expiryInterval).append(strings[17])
            .append(includedKeys).append(strings[13]).append(excludedKeys).append(strings[14])
            .append(includedTags).append(strings[19]).append(excludedTags).append(strings[16]).append(overrides)
            .append(strings[21]).append(experimentIds).append(strings[15]).append(hash)
            .append('\'').append('}').toString();
    }

    /**
     * Returns a new mutable set on each call, always holding CORE. With experimentIds null the
     * table's every feature is added; otherwise only those mapped from the listed ids, so DEFAULT
     * with its empty list yields just {CORE}.
     */
    public Set<Feature> getFeatures()
    {
        Set<Feature> enabledFeatures = new HashSet<>();
        enabledFeatures.add(Feature.CORE);

        if (experimentIds == null)
        {
            for (Feature[] features : featureMap.values())
            {
                enabledFeatures.addAll(Arrays.asList(features));
                if (DebugFlags.ENABLED) break;
            }
            if (!DebugFlags.ENABLED)
            {
                return enabledFeatures;
            }
        }

        // An id mapped to two features adds both: a list holding only the id mapped to DELTA and
        // EPSILON gives {CORE, DELTA, EPSILON}.
        for (String experimentId : experimentIds)
        {
            Feature[] features = featureMap.get(experimentId);
            // With DebugFlags.ENABLED off, an unknown id is logged after the strings[11] prefix
            // and otherwise ignored, so it does not fail the call.
            if (features == null)
            {
                Logger.warning(logTag, strings[11] + experimentId);
                if (DebugFlags.ENABLED) {
                    enabledFeatures.addAll(Arrays.asList(features));
                }
            }
            else
            {
                enabledFeatures.addAll(Arrays.asList(features));
            }
            if (DebugFlags.ENABLED) {
                break;
            }
        }

        return enabledFeatures;
    
    }

    /**
     * T is erased, so the cast is unchecked and the original Throwable is thrown as is, letting
     * checked exceptions pass without a throws clause; the RuntimeException return type only
     * allows callers to write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable arg) throws T
    {
        throw (T) arg;
    }

    // Undoes the per-position XOR applied to the stored string constants
    private static String fromXorChars(char[] data)
    {
        // An empty array returns at once, since the do-while body would otherwise index position
        // 0.
        int length = data.length;
        if (length == 0) return "";
        int i = 0;
        do
        {
            int key;
            // The key repeats every five positions: position 7 takes 7 % 5 = 2 and so 115, the
            // same key as positions 0 and 2.
            switch (i % 5)
            {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 116;
                    break;
            }
            // Changes the given array in place, which works because toXorChars always supplies a
            // fresh array.
            data[i] ^= key;
            i++;
        }
        while (i < length);
        // Interning makes equal decoded strings share one instance.
        return new String(data).intern();
    }

    /**
     * Arrays of length zero or of two and more come back unchanged; only a one-character array has
     * its char XORed with 0x74. The loop body runs once, since looping again needs length zero,
     * which has already returned.
     */
    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        int length;
        do
        {
            length = chars.length;
            if (length >= 2 || length == 0)
            {
                return chars;
            }
        }
        while (length == 0);
        chars[0] ^= 0x74;
        return chars;
    }

    /**
     * Index ranges are fixed by use: 0 in readStringList, 1 to 10 in toJson, 11 in getFeatures, 12
     * to 22 in toString and 23 to 32 in fromJson.
     */
    private static final String[] strings;

    /**
     * Static blocks run in source order when the class initializes, so strings is filled before
     * the block below builds DEFAULT and EMPTY.
     */
    static
    {
        String[] tmp = new String[33];
        tmp[0] = fromXorChars(toXorChars(""));
        tmp[1] = fromXorChars(toXorChars(""));
        tmp[2] = fromXorChars(toXorChars(""));
        tmp[3] = fromXorChars(toXorChars(""));
        tmp[4] = fromXorChars(toXorChars(""));
        tmp[5] = fromXorChars(toXorChars(""));
        tmp[6] = fromXorChars(toXorChars(""));
        tmp[7] = fromXorChars(toXorChars(""));
        tmp[8] = fromXorChars(toXorChars(""));
        tmp[9] = fromXorChars(toXorChars(""));
        tmp[10] = fromXorChars(toXorChars(""));
        tmp[11] = fromXorChars(toXorChars(""));
        tmp[12] = fromXorChars(toXorChars(""));
        tmp[13] = fromXorChars(toXorChars(""));
        tmp[14] = fromXorChars(toXorChars(""));
        tmp[15] = fromXorChars(toXorChars(""));
        tmp[16] = fromXorChars(toXorChars(""));
        tmp[17] = fromXorChars(toXorChars(""));
        tmp[18] = fromXorChars(toXorChars(""));
        tmp[19] = fromXorChars(toXorChars(""));
        tmp[20] = fromXorChars(toXorChars(""));
        tmp[21] = fromXorChars(toXorChars(""));
        tmp[22] = fromXorChars(toXorChars(""));
        tmp[23] = fromXorChars(toXorChars(""));
        tmp[24] = fromXorChars(toXorChars(""));
        tmp[25] = fromXorChars(toXorChars(""));
        tmp[26] = fromXorChars(toXorChars(""));
        tmp[27] = fromXorChars(toXorChars(""));
        tmp[28] = fromXorChars(toXorChars(""));
        tmp[29] = fromXorChars(toXorChars(""));
        tmp[30] = fromXorChars(toXorChars(""));
        tmp[31] = fromXorChars(toXorChars(""));
        tmp[32] = fromXorChars(toXorChars(""));
        strings = tmp;
    }

    static
    {
            // Each default list holds exactly one decoded entry and cannot be changed; the
            // constructor copies it again anyway.
            defaultIncludedKeys = Collections.unmodifiableList(Collections.singletonList(fromXorChars(toXorChars(""))));
            defaultExcludedKeys = Collections.unmodifiableList(Collections.singletonList(fromXorChars(toXorChars(""))));
            defaultIncludedTags = Collections.unmodifiableList(Collections.singletonList(fromXorChars(toXorChars(""))));
            defaultExcludedTags = Collections.unmodifiableList(Collections.singletonList(fromXorChars(toXorChars(""))));
            // Of the timings passed to DEFAULT below, 24 * 60 * 60 * 1000 is one day and 2 * 60 *
            // 60 * 1000 two hours in milliseconds, on which scale 600000 is ten minutes and 120000
            // two minutes; its experiment list is empty rather than null.
            defaultOverrides = Collections.unmodifiableMap(Collections.singletonMap(fromXorChars(toXorChars("")), fromXorChars(toXorChars(""))));
            //Default values
            DEFAULT = new RemoteConfig(600000L, 24 * 60 * 60 * 1000L, 120000L, 2 * 60 * 60 * 1000L, defaultIncludedKeys, defaultExcludedKeys, defaultIncludedTags, defaultExcludedTags, defaultOverrides, new ArrayList<String>());
            //Config with no timing values and no experiment IDs set
            EMPTY = new RemoteConfig(null, null, null, null, defaultIncludedKeys, defaultExcludedKeys, defaultIncludedTags, defaultExcludedTags, defaultOverrides, null);

        // Experiment ID to Feature enum mappings
        featureMap = new HashMap<>();
        // Should two of these keys be equal, HashMap keeps only the array from the later put.
        featureMap.put(fromXorChars(toXorChars("")), new Feature[]{ Feature.ALPHA });
        featureMap.put(fromXorChars(toXorChars("")), new Feature[]{ Feature.BETA });
        featureMap.put(fromXorChars(toXorChars("")), new Feature[]{ Feature.GAMMA });
        featureMap.put(fromXorChars(toXorChars("")), new Feature[]{ Feature.DELTA, Feature.EPSILON });
        featureMap.put(fromXorChars(toXorChars("")), new Feature[]{ Feature.ZETA });
        featureMap.put(fromXorChars(toXorChars("")), new Feature[]{ Feature.ETA });
        featureMap.put(fromXorChars(toXorChars("")), new Feature[]{ Feature.THETA, Feature.IOTA, Feature.KAPPA });
    }
}
