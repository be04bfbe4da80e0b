/*
 * Handles an intercepted call whose arguments are an event name and an optional JSONObject of
 * properties. It converts the properties to a string map and tracks the event under its Feature.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EventWithPropertiesHandler extends MethodHandler {
    private static final String tag;
    final EventInstrumentation outer;
    final Feature source;

    EventWithPropertiesHandler(EventInstrumentation instrumentation, Feature feature) {
        this.outer = instrumentation;
        this.source = feature;
    }

    static {
        tag = decode("");
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 118;
            case 1:
                return 43;
            case 2:
                return 112;
            case 3:
                return 81;
            default:
                return 32;
        }
    }

    @Override
    public void invoke(Method method, Object obj, Object[] values) {
        // values[0] is cast to String, and values[1] must be a JSONObject or null; any other type
        // throws a ClassCastException.
        String eventName = (String) values[0];
        Map properties = new HashMap<>();
        if (values[1] != null) {
            try {
                properties = JsonUtils.toStringMap((JSONObject) values[1]);
            } catch (JSONException e) {
                Logger.infoThrowable(EventInstrumentation.TAG, tag, e);
            }
        }
        this.outer.eventTracker.trackEvent(eventName, this.source, properties);
    }
}
