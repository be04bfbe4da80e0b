/*
 * Converts colour ints: building from red, green and blue, splitting into four components.
 */
package com.apptimize;

import android.graphics.Color;

/** A colour int to and from its JSON components. */
public class IntColorConverter extends ColorConverter<Integer> {
    @Override
    protected Integer create(int r, int g, int b) {
        // Color.rgb forces alpha to 255.
        return Color.rgb(r, g, b);
    }

    @Override
    protected int[] toComponents(Integer c) {
        // Alpha first: 0x80FF0000 gives {128, 255, 0, 0}.
        return new int[]{Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c)};
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
