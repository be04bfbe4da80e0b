/*
 * Converts between JSON null and EmptyValue. Every EmptyValue becomes JSONObject.NULL, and
 * fromJson returns a fresh EmptyValue for any input, including non-null values.
 */
package com.apptimize;

import org.json.JSONObject;

public class NullValueConverter implements Codec<Object, EmptyValue> {
    @Override
    public Object toJson(EmptyValue value) {
        return JSONObject.NULL;
    }

    @Override
    public EmptyValue fromJson(Object json) {
        return new EmptyValue();
    }

    @Override
    public Class<Object> getJavaType() {
        return Object.class;
    }

    @Override
    public Class<EmptyValue> getWrapperType() {
        return EmptyValue.class;
    }
}
