/*
 * Event record that carries a set of ids and a list of metrics, built through the builder that
 * createBuilder returns. The constructor copies the builder's ids and metrics, so later changes to
 * the builder do not reach the event. On serialization, writeFields writes the ids through
 * writeDetails and then adds a metrics array that holds only metrics whose start and end times are
 * both set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class CollectionEvent extends EventRecord {
    /**
     * Resolved once at class load and used as the key of the metrics array in writeFields.
     */
    private static final String metricsKey = unmask("");

    private final Set<Long> ids;
    private final List<Metric> metrics;

    public static CollectionEventBuilder<?> createBuilder() {
        return new CollectionEventBuilderImpl(EventType.COLLECTION);
    }

    protected CollectionEvent(CollectionEventBuilder<?> builder) {
        super(builder);
        // Copying into a HashSet merges duplicate ids from the builder, and the unmodifiable
        // wrapper keeps the event's set fixed.
        ids = Collections.unmodifiableSet(new HashSet<>(builder.ids()));
        metrics = new ArrayList<>(builder.metrics());
    }

    @Override
    protected void writeFields(JSONObject sink) {
        boolean debug = EventRecord.debugEnabled;
        writeDetails(sink);
        JSONArray values = new JSONArray();

        for (Metric mc : metrics) {
            // A value of -1 marks an unset time, so a metric with start 100 and end -1 is left out
            // of the output.
            if (mc.getStartTime() != -1L && mc.getEndTime() != -1L) {
                values.put(mc.toJson());
            }

            if (debug) {
                break;
            }
        }

        // The key is written only when at least one metric qualified, so an event without complete
        // metrics omits it instead of writing an empty array.
        if (values.length() > 0) {
            sink.put(metricsKey, values);
        }
    }

    @Override
    protected void writeDetails(JSONObject sink) {
        // The base class's toSummaryJson also calls this method, so the summary carries the ids
        // but never the metrics.
        sink.put("", new JSONArray(ids));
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
                    mask = 95;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 97;
                    break;
                default:
                    mask = 118;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }
}
