/*
 * Holds an immutable snapshot of evaluation inputs: a ValueSource, value, attribute and flag maps,
 * an action history, group memberships, a RemoteConfig and an integer bucket. The constructor
 * copies each collection and wraps it read-only, so later changes to the caller's maps or lists do
 * not show through. withFlags, withGroups and withBucket each build a new context that swaps one
 * field and copies the rest again. equals, hashCode and toString read the stored fields.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class EvaluationContext {

    private final ValueSource source;
    private final Map<String, Object> values;
    private final Map<String, Object> attributes;
    private final Map<String, Boolean> flags;
    private final List<Map<String, Object>> history;
    private final Map<String, Set<String>> groups;
    private final RemoteConfig remoteConfig;
    private final int bucket;

    /**
     * Every collection argument must be non-null, because the HashMap and ArrayList copy
     * constructors and the history loop throw NullPointerException on null. source and
     * remoteConfig are stored exactly as given.
     */
    public EvaluationContext(ValueSource source, Map<String, Object> values, Map<String, Object> attributes,
                             Map<String, Boolean> flags, List<Map<String, Object>> history, Map<String, Set<String>> groups,
                             RemoteConfig remoteConfig, int bucket) {
        this.source = source;
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
        this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
        this.flags = Collections.unmodifiableMap(new HashMap<>(flags));
        // History is copied one level deeper than the other maps: each action map is copied too,
        // so a caller that later mutates one of its action maps leaves this context unchanged.
        List<Map<String, Object>> historyCopy = new ArrayList<>();
        for (Map<String, Object> action : history) {
            historyCopy.add(new HashMap<>(action));
        }
        this.history = Collections.unmodifiableList(historyCopy);
        // Only the groups map itself is copied; the Set values inside it remain the same objects
        // the caller passed.
        this.groups = Collections.unmodifiableMap(new HashMap<>(groups));
        this.bucket = bucket;
        this.remoteConfig = remoteConfig;
    }

    /**
     * Returns a fresh context rather than mutating this one, so other holders of the current
     * instance are unaffected. Because the constructor copies again, each with* call costs a copy
     * of every collection.
     */
    public EvaluationContext withFlags(Map<String, Boolean> flags) {
        return new EvaluationContext(this.source, this.values, this.attributes, flags, this.history, this.groups, this.remoteConfig, this.bucket);
    }
    
    public EvaluationContext withGroups(Map<String, Set<String>> groups) {
        return new EvaluationContext(this.source, this.values, this.attributes, this.flags, this.history, groups, this.remoteConfig, this.bucket);
    }

    public EvaluationContext withBucket(int bucket) {
        return new EvaluationContext(this.source, this.values, this.attributes, this.flags, this.history, this.groups, this.remoteConfig, bucket);
    }

    public ValueSource getSource() {
        return source;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Boolean> getFlags() {
        return this.flags;
    }

    public Map<String, Set<String>> getGroups() {
        return groups;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public List<Map<String, Object>> getHistory() {
        return history;
    }

    public int getBucket() {
        return bucket;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof EvaluationContext) {
            EvaluationContext context = (EvaluationContext)other;
            // Values and attributes go through Equality.areEqual, while flags, history, groups and
            // remoteConfig use their own equals. The bucket is compared as a primitive.
            return this.source.equals(context.getSource())
                && Equality.areEqual(this.values, context.getValues())
                && Equality.areEqual(this.attributes, context.getAttributes())
                && this.flags.equals(context.getFlags())
                && this.history.equals(context.getHistory())
                && this.groups.equals(context.getGroups())
                && this.remoteConfig.equals(context.getRemoteConfig())
                && this.bucket == context.getBucket();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, values, attributes, flags, history, groups, remoteConfig, bucket);
    }

    // Format pattern for toString, stored XOR-masked.
    private static final String FORMAT = decode("");

    // Unmasks a string by XOR-ing each char with a five-char repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key position cycles with i % 5, so index 5 reuses the key of index 0, index 6 that
        // of index 1, and so on. Applying the same XOR twice restores the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical pool instance, so equal decoded strings share one
        // object.
        return new String(chars).intern();
    }

    @Override
    public String toString() {
        // super.toString() supplies Object's class-name-and-hash form as the first argument.
        // groups and remoteConfig are not passed, so they never appear in the output.
        return String.format(FORMAT, super.toString(), this.source, this.values, this.attributes, this.flags, this.history, this.bucket);
    }
}
