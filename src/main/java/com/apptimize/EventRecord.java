/*
 * Abstract base for the event types, holding the fields every event shares: type, label,
 * timestamp, session start and end, sequence number, event index and an attribute map, all taken
 * from a builder. toJson writes these common fields and then calls the subclass hook writeFields
 * on the same object. toSummaryJson writes only the type label and calls writeDetails, which falls
 * back to writeFields by default. Static helpers read single fields back out of stored JSON and
 * remove an internal key from a list of objects. Field names come from a table of masked strings
 * resolved once at class load.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class EventRecord {
    private static final String[] keys = new String[]{
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask("")
    };

    private static final String tag = EventRecord.class.getSimpleName();

    public static boolean debugEnabled;

    public final long timestamp;
    public final String label;
    public final EventType type;
    private final long sessionStart;
    private final long sessionEnd;
    private final long sequenceNumber;
    private final long eventIndex;
    private final Map<String, Object> attributes;
    /**
     * Maps each PrefixKind prefix to its Feature. It is filled by the static block below and,
     * being public, can be read or changed from outside this class.
     */
    public static final Map<String, Feature> typeRegistry = new HashMap<>();

    static {
        typeRegistry.put(PrefixKind.ALPHA.getPrefix(), Feature.ALPHA);
        typeRegistry.put(PrefixKind.BETA.getPrefix(), Feature.BETA);
        typeRegistry.put(PrefixKind.GAMMA.getPrefix(), Feature.GAMMA);
        typeRegistry.put(PrefixKind.DELTA.getPrefix(), Feature.DELTA);
        typeRegistry.put(PrefixKind.EPSILON.getPrefix(), Feature.EPSILON);
    }

    public static long readTimestamp(JSONObject json) {
        return json.getLong(keys[0]);
    }

    static long readId(JSONObject json) {
        return json.getLong(keys[9]);
    }

    static Map<String, Object> readAttributes(JSONObject json) {
        JSONObject attributesObj = json.optJSONObject(keys[11]);
        if (attributesObj != null) {
            // The nested object is converted into a plain map. A missing or non-object attributes
            // entry yields a new empty map instead of null.
            return (Map) JsonUtils.toMap(attributesObj);
        }

        return new HashMap<>();
    }

    public static String readLabel(JSONObject json) {
        String label = json.optString(keys[12]);
        // optString returns an empty string for an absent key, so an absent label and an empty
        // label both come back as null.
        return label != null && label.length() == 0 ? null : label;
    }

    public static void stripInternalKeys(List<JSONObject> json) {
        boolean debug = debugEnabled;

        for (JSONObject sink : json) {
            sink.remove(keys[13]);
            if (debug) {
                break;
            }
        }

    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(keys[3], this.timestamp);
        json.put(keys[5], this.sessionStart);
        json.put(keys[7], this.sessionEnd);
        json.put(keys[2], this.sequenceNumber);
        json.put(keys[1], this.eventIndex);
        json.put(keys[6], new JSONObject(this.attributes));
        json.put(keys[8], this.type.getLabel());
        // The label key is omitted for a null or empty label, which matches readLabel turning a
        // missing label back into null.
        if (this.label != null && this.label.length() > 0) {
            json.put(keys[4], this.label);
        }

        // Subclass fields are written last into the same object, so a subclass key equal to a
        // common key replaces the common value.
        this.writeFields(json);
        return json;
    }

    public JSONObject toSummaryJson() {
        JSONObject json = new JSONObject();
        json.put(keys[10], this.type.getLabel());
        this.writeDetails(json);
        return json;
    }

    protected abstract void writeFields(JSONObject sink);

    protected void writeDetails(JSONObject sink) {
        // By default the summary carries the full subclass output, and subclasses override this
        // method to shorten or empty it.
        this.writeFields(sink);
    }

    protected EventRecord(EventRecordBuilder<?, ?> builder) {
        this.type = builder.type();
        this.label = builder.label();
        this.timestamp = builder.timestamp();
        this.sessionStart = builder.sessionStart();
        this.sessionEnd = builder.sessionEnd();
        this.sequenceNumber = builder.sequenceNumber();
        this.eventIndex = builder.eventIndex();
        // The builder's attributes are copied and then wrapped, so the event's map cannot be
        // changed through the builder or by callers.
        this.attributes = Collections.unmodifiableMap(new HashMap<>(builder.attributes()));
    }

    // Stored strings are XOR-masked with a five-value rolling key
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        if (chars.length == 0) return "";
        int pos = 0;
        do {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 114;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 40;
                    break;
                default:
                    mask = 30;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }
}
