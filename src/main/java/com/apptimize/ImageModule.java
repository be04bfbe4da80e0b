/*
 * Registers the "image" binding on ImageView, reached reflectively through getDrawable and
 * setImageDrawable, with this class as its converter. Decoding turns JSON into a WrapperView,
 * attaches the cache's resolver and loads the drawable; encoding wraps the drawable in a
 * DrawableSource and serializes it.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.json.JSONObject;

/** Binds the image of image views; it converts drawables to and from their JSON form through ImageCache. */
final class ImageModule implements Converter<JSONObject, Drawable> {
    private final DrawableUriResolver resolver;
    private final ProcessorRegistry codec;

    ImageModule(ImageCache cache) {
        // The resolver is created once and shared with the codec, so encode and decode use the
        // same URI lookups.
        resolver = cache.createHandler();
        codec = ProcessorRegistry.create(resolver);
    }

    static void register(ViewBindingRegistry registry, Resources resources, ImageCache cache) {
        registry.addBinding(PropertyBinding.create("image", Accessor.OBJECT, new ImageModule(cache),
                ReflectiveAccessor.create(ImageView.class, Drawable.class, "image", "getDrawable", "setImageDrawable")));
    }

    @Override
    public Drawable fromJson(JSONObject json) {
        final WrapperView value = codec.decode(json);
        // Attaching before load lets the wrapper resolve cached drawables by URI.
        value.attach(resolver);
        // No LoadContext is passed.
        return value.load(null);
    }

    @Override
    public JSONObject toJson(Drawable drawable) {
        return codec.encode(DrawableSource.from(drawable));
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    @Override
    public Class<Drawable> getValueType() {
        return Drawable.class;
    }
}
