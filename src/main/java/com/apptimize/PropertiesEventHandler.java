/*
 * Handles an intercepted call whose first argument carries attributes. It calls a named
 * no-argument method on that argument's own class by reflection and expects a JSONObject back. It
 * nests the result, as a string map, under a single key, then tracks a fixed event under its
 * Feature. A null first argument tracks nothing.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PropertiesEventHandler extends MethodHandler {
    /**
     * Index 0 is the reflected method's name, index 3 is the key for the nested map, and index 5
     * is the tracked event name; the other entries are log messages for each failure type.
     */
    private static final String[] strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    final EventInstrumentation outer;
    final Feature source;

    PropertiesEventHandler(EventInstrumentation instrumentation, Feature feature) {
        this.outer = instrumentation;
        this.source = feature;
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
                return 19;
            case 1:
                return 92;
            case 2:
                return 41;
            case 3:
                return 104;
            default:
                return 40;
        }
    }

    @Override
    public void invoke(Method method, Object obj, Object[] values) {
        if (values[0] != null) {
            Map properties = new HashMap<>();
            if (values[0] != null) {
                try {
                    // getDeclaredMethod searches only the argument's runtime class, not its
                    // superclasses, and setAccessible lets a private method be called.
                    Method declaredMethod = values[0].getClass().getDeclaredMethod(strings[0]);
                    declaredMethod.setAccessible(true);
                    // The cast is not inside a caught case, so a non-JSONObject result throws a
                    // ClassCastException out of invoke.
                    JSONObject attrs = (JSONObject) declaredMethod.invoke(values[0]);
                    if (attrs != null) {
                        properties.put(strings[3], JsonUtils.toStringMap(attrs));
                    }
                } catch (NoSuchMethodException e) {
                    Logger.infoThrowable(EventInstrumentation.TAG, strings[4], e);
                } catch (IllegalAccessException e2) {
                    Logger.infoThrowable(EventInstrumentation.TAG, strings[6], e2);
                } catch (InvocationTargetException e3) {
                    Logger.infoThrowable(EventInstrumentation.TAG, strings[1], e3);
                } catch (JSONException e4) {
                    Logger.infoThrowable(EventInstrumentation.TAG, strings[2], e4);
                }
            }
            this.outer.eventTracker.trackEvent(strings[5], this.source, properties);
        }
    }
}
