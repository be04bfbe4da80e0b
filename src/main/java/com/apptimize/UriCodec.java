/*
 * Converts a DrawableSource to and from its URI string: parsing keeps both the URI and the
 * drawable the resolver finds for it, and writing reuses that URI or asks the resolver for one.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

/** A drawable as the URI string its resolver knows it by. */
public class UriCodec implements Codec<String, DrawableSource> {
    private final DrawableUriResolver resolver;

    public UriCodec(DrawableUriResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public DrawableSource fromJson(String json) {
        try {
            URI uri = new URI(json);
            return new DrawableSource(uri, resolver.fromUri(uri));
        } catch (URISyntaxException e) {
            // A malformed string surfaces as a JSON parse error that keeps the message but not the
            // cause.
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public String toJson(DrawableSource value) {
        try {
            URI uri = value.getUri() != null ? value.getUri() : resolver.toUri(value.getDrawable());
            // With neither a stored URI nor one from the resolver, the write fails rather than
            // emitting an empty string.
            if (uri == null) {
                throw new PropertyException("No URI for " + value.getDrawable());
            }
            return uri.toString();
        } catch (URISyntaxException e) {
            throw new PropertyException(e.getMessage(), e);
        }
    }

    @Override
    public Class<String> getJavaType() {
        return String.class;
    }

    @Override
    public Class<DrawableSource> getWrapperType() {
        return DrawableSource.class;
    }
}
