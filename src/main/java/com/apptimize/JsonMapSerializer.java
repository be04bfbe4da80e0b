/*
 * An Accessor for JSONObject that takes the parent's serialize output and adds a nested JSONObject
 * under FIELDS_KEY. That nested object holds one entry per field accessor, each made by calling
 * that accessor's serialize with the field's own key. The accessor map is copied at construction,
 * so later changes to the caller's map are not seen here.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonMapSerializer extends Accessor<JSONObject>{
    private static final String FIELDS_KEY = decode("");
    private static final String TYPE_NAME = decode("");

    private Map<String, Accessor<?>> fieldSerializers = new HashMap<String, Accessor<?>>();

    JsonMapSerializer(Map<String,Accessor<?>> fieldSerializers){
        super(TYPE_NAME, JSONObject.class);
        // Shallow copy: the map is new, but the Accessor objects inside are the caller's own
        // instances.
        this.fieldSerializers = new HashMap<String, Accessor<?>>(fieldSerializers);
    }

    @Override
    protected JSONObject serialize(String key) {
        int flag = Accessor.flag;
        JSONObject jsonObject = super.serialize(key);
        JSONObject json = new JSONObject();

        for (Map.Entry<String, Accessor<?>> entry : fieldSerializers.entrySet()) {
            json.put(entry.getKey(), entry.getValue().serialize(entry.getKey()));
            // When Accessor.flag was nonzero on entry, only the first field in HashMap iteration
            // order is written.
            if (flag != 0) {
                break;
            }
        }
        jsonObject.put(FIELDS_KEY, json);
        if (Task.flag) {
            flag++;
            Accessor.flag = flag;
        }
        return jsonObject;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 37;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 72;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
