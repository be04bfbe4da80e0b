/*
 * Registers two integer property bindings for NumberPicker with a ViewBindingRegistry. Each
 * binding is named by one string-table entry and reaches the picker through a ReflectiveAccessor
 * built on another entry, with an identity converter between values. The table is filled once,
 * when the class loads.
 */
package com.apptimize;

import android.widget.NumberPicker;

public class NumberPickerBinder {
    private static final String[] stringTable = {
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            // The key depends on the index mod 5, so the key sequence repeats every five
            // characters; XOR with the same key restores the input, and empty input returns the
            // empty string.
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public static void register(ViewBindingRegistry registry) {
        // Entries 1 and 3 name the bindings, and entries 0 and 2 name the NumberPicker properties
        // they access as int.
        registry.addBinding(PropertyBinding.create(stringTable[1],
            Accessor.INT_VALUE,
            new IntIdentityConverter(),
            ReflectiveAccessor.create(NumberPicker.class, int.class, stringTable[0])
        ));
        registry.addBinding(PropertyBinding.create(stringTable[3],
            Accessor.INT_VALUE,
            new IntIdentityConverter(),
            ReflectiveAccessor.create(NumberPicker.class, int.class, stringTable[2])
        ));
    }
}
