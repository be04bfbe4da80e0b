package com.apptimize;

import org.json.JSONObject;

/** A named measurement between two times; -1 marks a time that is not set yet. */
class Metric {
    private final String name;
    private final long startTime;
    private final long endTime;

    Metric(String name, long startTime, long endTime) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    long getStartTime() { return startTime; }
    long getEndTime() { return endTime; }

    JSONObject toJson() {
        return new JSONObject().put("name", name).put("start", startTime).put("end", endTime);
    }
}
