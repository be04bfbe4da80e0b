package com.apptimize;

import org.json.JSONObject;

public abstract class ColorConverter<T> implements Converter<JSONObject, T> {
    @Override
    public JSONObject toJson(T c) {
        int[] argb = toComponents(c);
        JSONObject jo = new JSONObject();
        jo.put("", argb[0] / 255.0);
        jo.put("", argb[1] / 255.0);
        jo.put("", argb[2] / 255.0);
        jo.put("", argb[3] / 255.0);
        return jo;
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    @Override
    public T fromJson(JSONObject jo) {
        return create(
                (int)(jo.getDouble("") * 255 + 0.01),
                (int)(jo.getDouble("") * 255 + 0.01),
                (int)(jo.getDouble("") * 255 + 0.01)
        );
    }

    protected abstract T create(int r, int g, int b);

    /**
     * @param c
     *   The color to be converted to components.
     * @return
     *   The four components of the color. They must be in the range of 0-255.
     */
    protected abstract int[] toComponents(T c);
}
