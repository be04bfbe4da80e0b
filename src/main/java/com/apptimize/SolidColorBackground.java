/*
 * A WrapperView that draws as one flat color. createDrawable returns a new ColorDrawable built
 * from the stored color on every call, and attach leaves the resolver unused. The color is fixed
 * at construction, and getLabel returns a constant that is decoded once when the class loads.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class SolidColorBackground extends WrapperView {
    private static final String LABEL = decode("");

    /**
     * Packed color int as ColorDrawable expects it, e.g. 0xFFFF0000 for opaque red.
     */
    private int color;

    public SolidColorBackground(ViewContext viewContext, int color) {
        super(viewContext);
        this.color = color;
    }

    @Override
    public Drawable createDrawable(WrapperView wrapperView) {
        return new ColorDrawable(color);
    }

    public int getColor() {
        return color;
    }

    @Override
    public void attach(DrawableUriResolver drawableUriResolver) {
        // nothing to do
    }

    @Override
    public String getLabel() {
        return LABEL;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
