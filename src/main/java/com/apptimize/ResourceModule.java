package com.apptimize;

import android.content.res.Resources;
import android.widget.TextView;

/** Binds the text size of text views in scaled pixels (sp), converted with the display's metrics. */
final class ResourceModule implements Converter<Integer, Float> {
    private final Resources resources;

    private ResourceModule(Resources resources) {
        this.resources = resources;
    }

    static void register(ViewBindingRegistry registry, Resources resources) {
        registry.addBinding(PropertyBinding.create("textSize", Accessor.INT_VALUE, new ResourceModule(resources),
                ReflectiveAccessor.create(TextView.class, float.class, "textSize", "getTextSize", "setTextSize")));
    }

    // setTextSize(float) takes sp, getTextSize() gives pixels
    @Override
    public Float fromJson(Integer sp) {
        return sp.floatValue();
    }

    @Override
    public Integer toJson(Float pixels) {
        return Math.round(pixels / resources.getDisplayMetrics().scaledDensity);
    }

    @Override
    public Class<Integer> getJsonClass() {
        return Integer.class;
    }

    @Override
    public Class<Float> getValueType() {
        return Float.class;
    }
}
