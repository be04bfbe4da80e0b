package com.apptimize;

import org.json.JSONObject;

/** Describes a value type of the messages: its type name and Java class. */
public class Accessor<T> {
    public static int flag = 0;

    public static final Accessor<String> STRING = new Accessor<String>("string", String.class);
    public static final Accessor<Long> LONG = new Accessor<Long>("long", Long.class);
    public static final Accessor<JSONObject> OBJECT = new Accessor<JSONObject>("object", JSONObject.class);
    public static final Accessor<Integer> INT_VALUE = new Accessor<Integer>("int", Integer.class);

    private final String typeName;
    private final Class<T> valueClass;

    protected Accessor(String typeName, Class<T> valueClass) {
        this.typeName = typeName;
        this.valueClass = valueClass;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    /** @return the schema of a value of this type named key */
    protected JSONObject serialize(String key) {
        return new JSONObject().put("type", typeName).put("name", key);
    }
}
