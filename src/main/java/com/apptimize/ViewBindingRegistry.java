/*
 * Stores property bindings by owner class and property name, hooks each binding's method through
 * the delegate, and answers lookups and JSON dumps by walking a view's class hierarchy upward from
 * its runtime class. addBinding registers before attaching the method, and the delegate must be
 * set first for hooks to be installed.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBindingRegistry {

    private static final String[] lookupStrings;

    // Each string is XOR-masked with a five-value key cycling over its positions
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        lookupStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            // The length check keeps the do-while from reading index 0 of an empty array; pos % 5
            // picks the mask, so positions 0 and 5 share the same one.
            if (chars.length > 0) do {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 12;
                        break;
                    case 1:
                        mask = 110;
                        break;
                    case 2:
                        mask = 101;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    default:
                        mask = 51;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            } while (pos < chars.length);
            lookupStrings[index] = new String(chars).intern();
        }
    }

    public static final String LOG_TAG = ViewBindingRegistry.class.getSimpleName();
    /**
     * Outer key is the owner class name, inner key the property name; a second registration for
     * the same pair replaces the first.
     */
    private final Map<String, Map<String, PropertyBinding<?, ?, ?>>> bindings = new HashMap<>();
    private ViewTreeFactory delegate;

    /**
     * Only bindings whose value class is a Drawable or WrapperView type are checked, and an
     * unsupported name is only logged; register still stores the binding.
     */
    private static void warnIfUnsupported( PropertyBinding<?, ?, ?> binding ) {
        Class propClass = binding.getValueType().getValueClass();

        if (Drawable.class.isAssignableFrom(propClass) || WrapperView.class.isAssignableFrom(propClass)) {
            if (!ImageCache.isSupported(binding.getPropertyName())) {
              Logger.error(LOG_TAG, lookupStrings[3] + binding.getPropertyName() + lookupStrings[2]);
            }
        }
    }

    public PropertyBinding register( PropertyBinding<?, ?, ?> binding ) {
        int level = DebugFlags.level;
        String clsName = binding.getOwner().getOwnerClass().getName();
        warnIfUnsupported(binding);
        if ( !bindings.containsKey(clsName) )
            bindings.put(clsName, new HashMap<String, PropertyBinding<?, ?, ?>>());
        bindings.get(clsName).put(binding.getPropertyName(), binding);
        // With a nonzero debug level, every registration flips StateFlags.toggled, so two
        // registrations leave it as it was.
        if (level != 0) {
            StateFlags.toggled = !StateFlags.toggled;
        }

        return binding;
    }

    /**
     * A null method is logged and leaves the binding without a method. With a delegate, the hook
     * is installed and the method recorded, returning quietly at debug level zero; without one,
     * only an error is logged.
     */
    private void attachMethod( PropertyBinding<?, ?, ?> binding, Method method ) {
        if ( method == null ) {
            Logger.debugRemote(LOG_TAG, lookupStrings[1] + binding);
            return;
        }
        if ( delegate != null ) {
            FeatureFlags.installHook(method, new MethodInvocationHandler(delegate, binding, method));
            binding.setMethod(method);
            if (DebugFlags.level == 0) {
                return;
            }
        }
        Logger.error(LOG_TAG, lookupStrings[0]);
    }

    public <S, T, V> PropertyBinding<S, T, V> addBinding( PropertyBinding<S, T, V> binding ) {
        register(binding);

        // Registration already happened, so a missing method only logs the error and the binding
        // stays findable through find.
        try {
            Method method = binding.getOwner().getMethod();
            attachMethod(binding, method);
        } catch ( NoSuchMethodException e ) {
            Logger.errorAltTag(LOG_TAG, lookupStrings[7] + binding.getPropertyName(), e);
        }

        return binding;
    }

    public void bindMethod( PropertyBinding<?, ?, ?> binding, Method method ) {
        attachMethod(binding, method);
    }

    public PropertyBinding<?, ?, ?> find( Object view, String propName ) {
        Class<?> cls = view.getClass();
        return findInHierarchy(cls, propName);
    }

    /**
     * Recurses up getSuperclass until it returns null past Object; the first class whose map has
     * the name wins, so a subclass entry shadows its parents'.
     */
    private PropertyBinding<?, ?, ?> findInHierarchy( Class<?> cls, String propName ) {
        if (cls == null) {
            return null;
        }

        Map<String, PropertyBinding<?, ?, ?>> objBindings = bindings.get(cls.getName());
        if (objBindings != null && objBindings.containsKey(propName)) {
            return objBindings.get(propName);
        }

        return findInHierarchy(cls.getSuperclass(), propName);
    }

    public JSONArray collectBindingData( View view ) {
        int level = DebugFlags.level;
        Class<?> c = view.getClass();
        JSONArray array = new JSONArray();

        // At debug level zero the loop visits the runtime class, then each superclass, skipping
        // classes without bindings, so subclass entries come first and order within a class
        // follows HashMap iteration.
        while (true) {
            if (c != null) {
                Map<String, PropertyBinding<?, ?, ?>> map = bindings.get(c.getName());
                if(map != null || level != 0) {
                    for ( PropertyBinding<?, ?, ?> pb : map.values() ) {
                        try {
                            JSONObject subview = pb.toJson(view);
                            // A binding that yields null is logged and, at level zero, left out of
                            // the array.
                            if (subview == null) {
                                Logger.info(LOG_TAG, String.format(lookupStrings[4], pb.getPropertyName(), view));
                            }
                            if (subview != null || level != 0) {
                                array.put(subview);
                            }
                        } catch (JSONException e) {
                            Logger.infoThrowable(LOG_TAG, String.format(lookupStrings[6], pb.getPropertyName(), view), e);
                        } catch (PropertyException e) {
                            // Recoverable failures are dropped silently unless verbose logging is
                            // on or the debug level is nonzero; other PropertyExceptions are
                            // always logged at debug level.
                            if (e instanceof RecoverableSdkException) {
                                if (!RuntimeFlags.verbose && level == 0) {
                                    continue;
                                }
                            }
                            Logger.debugThrowable(LOG_TAG, String.format(lookupStrings[5], pb.getPropertyName(), view), e);
                        }
                        if (level != 0) break;
                    }
                }
                c = c.getSuperclass();
                if (level == 0) continue;
            }
            break;
        }
        return array;
    }

    /**
     * attachMethod only installs hooks while this is non-null, so set it before calling addBinding
     * or bindMethod.
     */
    public void setDelegate( ViewTreeFactory delegate ) {
        this.delegate = delegate;
    }
}
