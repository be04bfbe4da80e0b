/*
 * Contract that pairs toUri and fromUri for drawables, plus access to Resources and a recycle
 * call; toUri may throw URISyntaxException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Converts drawables to and from URIs.
 */
public interface DrawableUriResolver {
    Resources getResources();
    URI toUri(Drawable drawable) throws URISyntaxException;
    Drawable fromUri(URI drawableResource);
    void recycle(Drawable drawable);
}
