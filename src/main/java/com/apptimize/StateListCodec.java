/*
 * Converts between state-list drawable data and JSON. encode walks each entry of a StateListData
 * and writes its state ids as an array, next to the drawable encoded by a processor registry, then
 * wraps all entries in one object. decode reads the entries back, rebuilding a StateListDrawable
 * and collecting the state sets of entries marked as listed. Key names come from a table of masked
 * strings resolved at class load, and each instance builds its drawable processor from the
 * resolver passed to its constructor.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateListCodec implements Codec<JSONObject, StateListData> {
    private static final String[] keys = new String[]{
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

    private static final String tag = StateListCodec.class.getSimpleName();

    public static Accessor<JSONArray> jsonArrayFactory = new RegistryAccessor(ProcessorRegistry.shared);

    private ProcessorRegistry drawableEncoder;

    public StateListCodec(DrawableUriResolver drawableUriResolver) {
        // Each codec builds its own registry around the given resolver, and this registry encodes
        // and decodes every drawable the codec handles.
        drawableEncoder = ProcessorRegistry.createDefault(drawableUriResolver);
    }

    @Override
    public JSONObject encode(StateListData value) {
        boolean debug = RuntimeFlags.debugEnabled;
        JSONArray states = new JSONArray();

        try {
            int count = value.getStateCount();
            for (int i = 0; i < count; i++) {
                int[] stateset = value.getStateSet(i);
                Drawable drawable = value.getDrawable(i);

                JSONArray stateObj = new JSONArray();
                for (int state : stateset) {
                    stateObj.put(state);
                    if (debug) {
                        break;
                    }
                }

                JSONObject stateItem = new JSONObject();
                stateItem.put(StateListCodec.keys[3], stateObj);
                // The drawable is wrapped as a DrawableSource and encoded by the registry. Its
                // JSON sits beside the state array in the same entry object.
                stateItem.put(StateListCodec.keys[2], drawableEncoder.encode(DrawableSource.from(drawable)));
                states.put(stateItem);
                if (debug) {
                    break;
                }
            }
        } catch (AppRuntimeException e) {
            // An AppRuntimeException while reading entries or encoding a drawable is rethrown as a
            // PropertyException with a fixed message key, and the entries built so far are
            // dropped.
            throw new PropertyException(StateListCodec.keys[0]);
        }

        JSONObject json = new JSONObject();
        json.put(StateListCodec.keys[1], states);
        return json;
    }

    @Override
    public StateListData decode(JSONObject json) throws AppRuntimeException {
        boolean debug = RuntimeFlags.debugEnabled;
        JSONArray itemsArray = json.getJSONArray(StateListCodec.keys[4]);
        StateListDrawable statedrawable = new StateListDrawable();
        List<int[]> states = new ArrayList<>();
        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject stateItemObj = itemsArray.getJSONObject(i);
            // unwrap turns the JSON array into a List whose elements are cast to Number, so a
            // non-numeric state value throws a ClassCastException.
            List<?> jsonStateset = (List<?>) JsonUtils.unwrap(stateItemObj.getJSONArray(StateListCodec.keys[8]));
            int[] stateset = new int[jsonStateset.size()];
            for (int buildId = 0; buildId < jsonStateset.size(); buildId++) {
                // For example, a state array [1, -2] becomes an int[] holding 1 and -2.
                stateset[buildId] = ((Number) jsonStateset.get(buildId)).intValue();
                if (debug) {
                    break;
                }
            }

            // An entry counts as listed only when one key is present and a boolean key is true.
            // getBoolean throws a JSONException if that boolean key is missing or is not a
            // boolean.
            boolean listed = stateItemObj.has(StateListCodec.keys[6]) && stateItemObj.getBoolean(StateListCodec.keys[7]);
            if (listed) {
                states.add(stateset);
            }
            // The drawable of an unlisted entry is decoded, loaded with a null argument and added
            // under its state set. StateListDrawable matches the first state set that fits, so the
            // order of entries is kept.
            if (!listed || debug) {
                Drawable drawable = drawableEncoder.decode(stateItemObj.getJSONObject(StateListCodec.keys[5])).load(null);
                statedrawable.addState(stateset, drawable);
            }
            if (debug) {
                break;
            }
        }

        // The first constructor argument is null. The result holds the drawable built from
        // unlisted entries and the state sets of listed ones.
        return new StateListData(null, statedrawable, states);
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    @Override
    public Class<StateListData> getStateClass() {
        return StateListData.class;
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
                    mask = 15;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 105;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }
}
