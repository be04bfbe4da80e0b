/*
 * Tries to install a MethodCallback hook through FeatureFlags on two methods, one found on
 * Throwable and one on Thread. When either method cannot be found, it logs a warning under TAG.
 */
package com.apptimize;

public class ReflectionProbe {
    static final String TAG = ReflectionProbe.class.getSimpleName();

    // Log messages and a method name, stored XOR-masked.
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode("")
    };

    // Unmasks a string by XOR-ing each char with a five-char repeating key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 39;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void checkReflectionMethods() {
        try {
            // getDeclaredMethod finds only methods declared on Throwable itself, public or not,
            // whereas getMethod on Thread finds only public ones, inherited ones included. Each
            // attempt has its own try, so a missing first method does not stop the second. A
            // SecurityException is not caught.
            FeatureFlags.hook(Throwable.class.getDeclaredMethod(FeatureFlags.TARGET_METHOD), new MethodCallback());
        } catch (NoSuchMethodException ignored) {
            Logger.warning(TAG, STRINGS[0]);
        }
        try {
            FeatureFlags.hook(Thread.class.getMethod(STRINGS[2]), new MethodCallback());
        } catch (NoSuchMethodException ignored) {
            Logger.warning(TAG, STRINGS[1]);
        }
    }
}
