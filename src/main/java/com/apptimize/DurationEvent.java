/*
 * Event record that holds an event time and an optional single metric, created through the builder
 * that createBuilder returns. writeFields always writes the event time. It adds the metric's JSON
 * only when a metric is present and both its times are set. Because writeDetails is not
 * overridden, the base class's summary JSON includes these same fields.
 */
package com.apptimize;

import org.json.JSONObject;

class DurationEvent extends EventRecord {
    private static final String metricKey = unmask("");

    private final long eventTime;
    private final Metric metric;

    public static DurationEventBuilder<?> createBuilder() {
        return new DurationEventBuilderImpl(EventType.DURATION);
    }

    protected DurationEvent(DurationEventBuilder<?> builder) {
        super(builder);
        eventTime = builder.eventTime();
        metric = builder.metric();
    }

    @Override
    protected void writeFields(JSONObject sink) {
        sink.put("", eventTime);

        // A null metric, or one whose start or end time is -1, is left out of the output entirely
        // rather than written half-filled.
        if (metric != null && metric.getStartTime() != -1L && metric.getEndTime() != -1L) {
            sink.put(metricKey, metric.toJson());
        }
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
                    mask = 51;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 24;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }
}
