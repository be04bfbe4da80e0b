/*
 * Wraps a drawable, or a URI to resolve one, as a WrapperView value. from() picks the value kind
 * by the drawable's class: null becomes EmptyValue, a ColorDrawable becomes a SolidColorBackground
 * of its color, a StateListDrawable becomes a StateListData with an empty list, and anything else
 * becomes a DrawableSource with no URI.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.net.URI;
import java.util.ArrayList;

/** A drawable known by its URI. */
public class DrawableSource extends WrapperView {
    private final URI uri;
    private final Drawable drawable;
    private DrawableUriResolver resolver;

    DrawableSource(URI uri, Drawable drawable) {
        super(null);
        this.uri = uri;
        this.drawable = drawable;
    }

    /** @return the value of the kind that encodes the drawable */
    public static WrapperView from(Drawable d) {
        if (d == null) {
            return new EmptyValue();
        } else if (d instanceof ColorDrawable) {
            return new SolidColorBackground(null, ((ColorDrawable) d).getColor());
        } else if (d instanceof StateListDrawable) {
            return new StateListData(null, (StateListDrawable) d, new ArrayList<int[]>());
        }
        return new DrawableSource(null, d);
    }

    Drawable getDrawable() {
        return drawable;
    }

    URI getUri() {
        return uri;
    }

    @Override
    public Drawable createDrawable(WrapperView original) {
        // A held drawable wins. The URI is resolved only when there is no drawable and attach has
        // set a resolver. With neither a drawable nor a resolver, the result is null.
        return drawable != null || resolver == null ? drawable : resolver.fromUri(uri);
    }

    @Override
    public void attach(DrawableUriResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public String getLabel() {
        return "uri";
    }
}
