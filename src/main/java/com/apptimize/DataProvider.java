/*
 * Component contract that supplies events and metrics as JSON arrays for a given evaluation
 * context, plus a timestamp.
 */
package com.apptimize;

import org.json.JSONArray;

public interface DataProvider extends Component {
    JSONArray getEventsJson(EvaluationContext evaluationContext);

    JSONArray getMetricsJson(EvaluationContext evaluationContext);

    Long getTimestamp();
}
