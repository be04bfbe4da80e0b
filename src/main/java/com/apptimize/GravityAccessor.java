/*
 * Base for the horizontal and vertical gravity accessors of a TextView; the shared helper rewrites
 * only the masked bits.
 */
package com.apptimize;

import android.widget.TextView;

public abstract class GravityAccessor implements PropertyAccessor<Integer, TextView> {

    // Replaces only the gravity bits selected by the mask
    static void setGravityBits(TextView object, int bits, int mask) {
        // For example, gravity 0x33, bits 0x05 and mask 0x07 give (0x33 & ~0x07) | 0x05 = 0x35, so
        // bits outside the mask stay unchanged.
        object.setGravity((object.getGravity() & ~mask) | (bits & mask));
    }

    public static final GravityAccessor horizontalGravity = new HorizontalGravityAccessor();

    public static final GravityAccessor verticalGravity = new VerticalGravityAccessor();
}
