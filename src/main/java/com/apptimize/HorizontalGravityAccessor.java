/*
 * Reads and writes only the horizontal part of a TextView's gravity, leaving the vertical bits to
 * their own accessor.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

/** The horizontal gravity of a text view. */
class HorizontalGravityAccessor extends GravityAccessor {
    HorizontalGravityAccessor() {
    }

    @Override
    public Class<TextView> getValueType() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Reflective handle to TextView.setGravity(int).
        return TextView.class.getMethod("setGravity", int.class);
    }

    @Override
    public void set(TextView target, Integer value) {
        // Hands the relative horizontal mask to GravityAccessor.setGravityBits.
        setGravityBits(target, value, Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }

    @Override
    public Integer get(TextView target) {
        // Masks off vertical bits: gravity CENTER (0x11) & 0x00800007 gives 0x01,
        // CENTER_HORIZONTAL.
        return target.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }
}
