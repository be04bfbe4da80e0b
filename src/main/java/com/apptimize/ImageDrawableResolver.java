package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/** Turns the ImageCache's drawables into their URIs and back; unknown ones give null. */
class ImageDrawableResolver implements DrawableUriResolver {
    final ImageCache owner;

    ImageDrawableResolver(ImageCache owner) {
        this.owner = owner;
    }

    @Override
    public Resources getResources() {
        return owner.getResources();
    }

    @Override
    public URI toUri(Drawable drawable) {
        synchronized (owner) {
            return owner.uris.get(drawable);
        }
    }

    @Override
    public Drawable fromUri(URI uri) {
        synchronized (owner) {
            return owner.drawables.get(uri);
        }
    }

    // cached drawables are shared between views
    @Override
    public void recycle(Drawable drawable) {
    }
}
