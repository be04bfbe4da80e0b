/*
 * Keeps each requested URI once, in first-request order, until reset.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A resolver that records the URIs it is asked for. */
class ImageTracker extends ImageDrawableResolver {
    private final Set<URI> seen = new LinkedHashSet<URI>();

    ImageTracker(ImageCache owner) {
        super(owner);
    }

    void reset() {
        seen.clear();
    }

    List<URI> getUris() {
        // A copy, so callers cannot alter the recorded set.
        return new ArrayList<URI>(seen);
    }

    @Override
    public Drawable fromUri(URI uri) {
        // Recorded before the lookup, so URIs missing from the cache are listed too.
        seen.add(uri);
        return super.fromUri(uri);
    }
}
