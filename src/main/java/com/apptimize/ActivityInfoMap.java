/*
 * Builds a string-keyed map describing an activity. The constructor keeps its four arguments in
 * final fields and writes the activity class name under the key the caller chooses. It adds the
 * parent activity's class name and the adapter position under fixed keys from the static messages
 * table, but only when those arguments are non-null.
 */
package com.apptimize;

import java.util.HashMap;

final class ActivityInfoMap extends HashMap<String, Object> {
    final String classKey;
    final Class classValue;
    final Class parentActivityClass;
    final Integer pageAdapterPosition;

    ActivityInfoMap(String classKey, Class classValue, Class parentActivityClass, Integer pageAdapterPosition) {
        super();

        this.classKey = classKey;
        this.classValue = classValue;
        this.parentActivityClass = parentActivityClass;
        this.pageAdapterPosition = pageAdapterPosition;

        // classValue must be non-null because its name is read unconditionally; only the two
        // optional arguments are null-checked.
        put(classKey, classValue.getName());
        if (parentActivityClass != null) {
            put(messages[1], parentActivityClass.getName());
        }
        if (pageAdapterPosition != null) {
            put(messages[0], pageAdapterPosition);
        }
    }

    private static final String[] messages;

    // strings are stored XOR-masked and decoded once when the class is loaded
    static {
        String[] encoded = { "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask repeats every five characters, so position 7 takes the case 2 mask
                // because 7 % 5 = 2.
                switch (pos % 5) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    default:
                        mask = 2;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        messages = encoded;
    }
}
