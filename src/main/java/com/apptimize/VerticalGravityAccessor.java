/*
 * Reads and writes only the vertical bits of a TextView's gravity, so the horizontal bits are not
 * part of this property's value.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

/** The vertical gravity of a text view. */
class VerticalGravityAccessor extends GravityAccessor {
    VerticalGravityAccessor() {
    }

    @Override
    public Class<TextView> getValueType() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return TextView.class.getMethod("setGravity", int.class);
    }

    @Override
    public void set(TextView target, Integer value) {
        setGravityBits(target, value, Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Override
    public Integer get(TextView target) {
        // Masking with VERTICAL_GRAVITY_MASK (0x70): gravity CENTER (0x11) reads as 0x10, which is
        // CENTER_VERTICAL.
        return target.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }
}
