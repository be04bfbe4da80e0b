/*
 * A WrapperView value whose createDrawable returns null whatever the original is. Its attach does
 * nothing, and its label is "none".
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/** The value "none": the property's drawable is removed. */
public class EmptyValue extends WrapperView {
    public EmptyValue() {
        super(null);
    }

    @Override
    public Drawable createDrawable(WrapperView original) {
        return null;
    }

    @Override
    public void attach(DrawableUriResolver resolver) {
    }

    @Override
    public String getLabel() {
        return "none";
    }
}
