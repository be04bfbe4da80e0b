package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One record of a records answer: its time, and its events and metrics under the given context. */
final class EventEntry extends JSONObject {
    EventEntry(RemoteMessenger messenger, Long timestamp, DataProvider record, EvaluationContext context)
            throws JSONException {
        put("timestamp", timestamp);
        put("events", record.getEventsJson(context));
        put("metrics", record.getMetricsJson(context));
    }
}
