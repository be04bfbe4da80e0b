/*
 * Handles an intercepted attribute-setting call by passing the name and value from the first two
 * arguments to the event tracker as a CUSTOM attribute. Empty names and one excluded name are
 * dropped.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Method;

class SetAttributeHandler extends MethodHandler {
    private static final String excludedName = decode("");
    final EventInstrumentation outer;

    SetAttributeHandler(EventInstrumentation instrumentation) {
        this.outer = instrumentation;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 15;
            case 1:
                return 26;
            case 2:
                return 66;
            case 3:
                return 88;
            default:
                return 107;
        }
    }

    @Override
    public void invoke(Method method, Object obj, Object[] values) {
        String attributeName = (String) values[0];
        String attributeValue = (String) values[1];
        // A null or empty name, or the excluded name, sets nothing; a null value is still passed
        // through.
        if (!TextUtils.isEmpty(attributeName) && !attributeName.equals(excludedName)) {
            this.outer.eventTracker.setAttribute(AttributeScope.CUSTOM, attributeName, attributeValue);
        }
    }
}
