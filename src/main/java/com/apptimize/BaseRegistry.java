/*
 * Encodes values of several wrapper kinds as one JSON object whose type field names the codec to
 * use. The constructor records each codec's wrapper class against its key in a static map shared
 * by all registries, so typeOf answers for classes from any registry built so far. fromJson reads
 * type, looks up that codec and decodes the value field. Subclasses supply serialize for the
 * reverse direction, and wrap builds the object from a type key and a value.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Values of several kinds in the JSON form {type: its registry key, value: the JSON form its codec gives}. */
public abstract class BaseRegistry<W extends WrapperView> implements Codec<JSONObject, W> {
    static final String TYPE_KEY = "type";
    static final String VALUE_KEY = "value";

    /** The schema of one wrapped value. */
    public static final Accessor<JSONObject> shared =
            new SchemaBuilder().field(TYPE_KEY, Accessor.STRING).field(VALUE_KEY, Accessor.OBJECT).build();

    // value class -> registry key, for WrapperView.getType
    private static final Map<Class<?>, String> typeKeys = new ConcurrentHashMap<Class<?>, String>();

    private final Map<String, Codec<?, ? extends W>> codecs;

    protected BaseRegistry(Map<String, Codec<?, ? extends W>> codecs) {
        this.codecs = codecs;
        for (Map.Entry<String, Codec<?, ? extends W>> entry : codecs.entrySet()) {
            // typeKeys is static, so a later registry that maps the same wrapper class to a
            // different key overwrites the earlier entry.
            typeKeys.put(entry.getValue().getWrapperType(), entry.getKey());
        }
    }

    static String typeOf(Class<?> valueClass) {
        return typeKeys.get(valueClass);
    }

    public abstract JSONObject serialize(W value);

    protected JSONObject wrap(String type, Object value) {
        // A null value is stored as JSONObject.NULL so the value key stays present in the object.
        return new JSONObject().put(TYPE_KEY, type).put(VALUE_KEY, value == null ? JSONObject.NULL : value);
    }

    @Override
    public JSONObject toJson(W value) {
        return serialize(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public W fromJson(JSONObject json) {
        String type = json.getString(TYPE_KEY);
        Codec<Object, W> codec = (Codec<Object, W>) codecs.get(type);
        // An unregistered type key fails here with PropertyException, so a null codec is never
        // called.
        if (codec == null) {
            throw new PropertyException("Unknown value type " + type);
        }
        return codec.fromJson(json.opt(VALUE_KEY));
    }

    @Override
    public Class<JSONObject> getJavaType() {
        return JSONObject.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<W> getWrapperType() {
        // Reports the common base class because one registry produces wrappers of many concrete
        // types.
        return (Class<W>) (Class<?>) WrapperView.class;
    }
}
