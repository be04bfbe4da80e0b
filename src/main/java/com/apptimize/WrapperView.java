package com.apptimize;

import android.graphics.drawable.Drawable;

/** A typed property value that becomes a Drawable, such as a colour, a state list or an image by URI. */
public abstract class WrapperView {
    protected WrapperView(ViewContext ctx) {
    }

    /** @param original the property's previous value, or null */
    public abstract Drawable createDrawable(WrapperView original);

    /** Gives the resolver the value turns URIs into drawables with. */
    public abstract void attach(DrawableUriResolver resolver);

    public abstract String getLabel();

    /** @return the registry key of this kind of value */
    public String getType() {
        String type = BaseRegistry.typeOf(getClass());
        return type != null ? type : getLabel();
    }

    /** @return the JSON form the registry's codec for this kind gives */
    @SuppressWarnings("unchecked")
    public Object toJson(ProcessorRegistry registry) {
        Codec<Object, WrapperView> codec = (Codec<Object, WrapperView>) registry.getProcessor(getType());
        if (codec == null || !codec.getWrapperType().isInstance(this)) {
            throw new PropertyException("No codec for " + getType());
        }
        return codec.toJson(this);
    }

    public Drawable load(LoadContext ctx) {
        return createDrawable(null);
    }
}
