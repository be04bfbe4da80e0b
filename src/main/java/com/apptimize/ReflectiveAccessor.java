/*
 * Reads and writes one named property by calling a public getter and setter through reflection. As
 * the lookups use them, valueType is the class that declares the methods and targetType is the
 * property's type. Method names are either given or built from the property name with string-table
 * prefixes. set and get look up the method on the target's runtime class at every call and log
 * reflection failures instead of throwing them.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveAccessor<T, V> implements PropertyAccessor<T, V> {

    private static final String[] stringTable = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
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
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    private Class<V> valueType;
    private Class<T> targetType;
    private String propertyName;
    private String getterName;
    private String setterName;
    public static boolean flipped = false;

    /**
     * Upper-cases only the first character, so "value" becomes "Value"; an empty string is
     * returned as is.
     */
    private static String capitalize(String str) {
        if (str.equals("")) {
            return str;
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * The getter prefix depends on the property type: a boolean or Boolean property gets entry 1,
     * and any other type gets entry 2, each followed by the capitalized name.
     */
    private static <T> String buildAccessorName(Class<T> type, String name) {
        if (type == Boolean.class || type == boolean.class) {
            return stringTable[1] + capitalize(name);
        } else {
            return stringTable[2] + capitalize(name);
        }
    }

    private static <T> String buildSetterName(String name) {
        return stringTable[0] + capitalize(name);
    }

    public ReflectiveAccessor(Class<V> valueType, Class<T> targetType, String propertyName) {
        this(valueType, targetType, propertyName, buildAccessorName(targetType, propertyName),
                buildSetterName(propertyName));
    }

    public ReflectiveAccessor(Class<V> valueType, Class<T> targetType, String propertyName,
                              String getterName, String setterName) {
        // The static flag is read before the fields are set; while it is set, each construction
        // toggles Task.flipped, so two constructions leave Task.flipped unchanged.
        boolean flipped = ReflectiveAccessor.flipped;
        this.valueType = valueType;
        this.targetType = targetType;
        this.propertyName = propertyName;
        this.getterName = getterName;
        this.setterName = setterName;
        if (flipped) {
            Task.flipped = !Task.flipped;
        }
    }

    public static <T, V> ReflectiveAccessor<T, V> create(Class<V> valueType, Class<T> targetType,
                                                         String propertyName,
                                                         String getterName, String setterName) {
        return new ReflectiveAccessor<>(valueType, targetType, propertyName, getterName, setterName);
    }

    public static <T, V> ReflectiveAccessor<T, V> create(Class<V> valueType, Class<T> targetType,
                                                         String propertyName) {
        return new ReflectiveAccessor<>(valueType, targetType, propertyName);
    }

    @Override
    public Class<V> getValueType() {
        return valueType;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Looks up the setter on the declaring class rather than on an instance; it throws
        // NoSuchMethodException unless a public setterName(targetType) exists.
        return findSetter(getValueType());
    }

    @Override
    public void set(V target, T value) {
        boolean flipped = ReflectiveAccessor.flipped;
        try {
            // The parameter named target is the object and value is the property value; only the
            // three caught exception types are logged, each with the property name and
            // target.toString().
            findSetter(target.getClass()).invoke(target, value);
        } catch (NoSuchMethodException e) {
            Logger.infoAltTagThrowable(ViewBindingRegistry.LOG_TAG,
                String.format(stringTable[4], propertyName, target.toString()), e);
        } catch (IllegalAccessException e) {
            Logger.infoAltTagThrowable(ViewBindingRegistry.LOG_TAG,
                String.format(stringTable[3], propertyName, target.toString()), e);
        } catch (InvocationTargetException e) {
            Logger.infoAltTagThrowable(ViewBindingRegistry.LOG_TAG,
                String.format(stringTable[5], propertyName, target.toString()), e);
        }
        // When Task.flipped is set, the static flag becomes the negation of the value it had on
        // entry; otherwise it is left as it was.
        if (!Task.flipped) {
            return;
        }
        ReflectiveAccessor.flipped = !flipped;
    }

    @Override
    public T get(V target) {
        try {
            // The cast to T is unchecked under erasure, so a getter of another type fails only
            // where the caller uses the result.
            return (T)findGetter(target.getClass()).invoke(target);
        } catch (NoSuchMethodException e) {
            Logger.infoAltTagThrowable(ViewBindingRegistry.LOG_TAG,
                String.format(stringTable[6], propertyName, target.toString()), e);
            return null;
        } catch (IllegalAccessException e) {
            Logger.infoAltTagThrowable(ViewBindingRegistry.LOG_TAG,
                String.format(stringTable[7], propertyName, target.toString()), e);
            return null;
        } catch (InvocationTargetException e) {
            Logger.infoAltTagThrowable(ViewBindingRegistry.LOG_TAG,
                String.format(stringTable[8], propertyName, target.toString()), e);
            return null;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, and here matches only a getter
     * with no parameters.
     */
    private Method findGetter(Class<?> clazz) throws NoSuchMethodException {
        return clazz.getMethod(getterName);
    }

    private Method findSetter(Class<?> clazz) throws NoSuchMethodException {
        try {
            // Any throwable from the lookup, SecurityException included, is rethrown unchanged
            // through sneakyThrow rather than wrapped.
            return clazz.getMethod(setterName, targetType);
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
