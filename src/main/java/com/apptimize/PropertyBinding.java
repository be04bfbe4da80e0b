package com.apptimize;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * A bindable view property: S is its JSON form, T its value type and V the view class. Values cross it in JSON
 * form, so change-set values, cached originals and snapshots compare as JSON.
 */
public class PropertyBinding<S, T, V> {
    private final String name;
    private final Accessor<S> valueType;
    private final Converter<S, T> converter;
    private final PropertyAccessor<T, V> owner;
    private Method method;

    private PropertyBinding(String name, Accessor<S> valueType, Converter<S, T> converter, PropertyAccessor<T, V> owner) {
        this.name = name;
        this.valueType = valueType;
        this.converter = converter;
        this.owner = owner;
    }

    public static <S, T, V> PropertyBinding<S, T, V> create(String name, Accessor<S> valueType,
                                                            Converter<S, T> converter, PropertyAccessor<T, V> owner) {
        return new PropertyBinding<S, T, V>(name, valueType, converter, owner);
    }

    public static <S, T, V> PropertyBinding<S, T, V> of(String name, Accessor<S> valueType,
                                                        Converter<S, T> converter, PropertyAccessor<T, V> owner) {
        return create(name, valueType, converter, owner);
    }

    public Accessor<S> getValueType() {
        return valueType;
    }

    public String getPropertyName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public PropertyAccessor<T, V> getOwner() {
        return owner;
    }

    /** the setter whose calls are hooked */
    public void setMethod(Method method) {
        this.method = method;
    }

    /** @return the name and current value, under the keys the view tree reads, or null when there is no value */
    public JSONObject toJson(Object view) {
        final Object value = get(view);
        return value == null ? null : new JSONObject().put(ViewTreeNode.strings[22], value).put(ViewTreeNode.strings[23], name);
    }

    @SuppressWarnings("unchecked")
    public Object get(Object view) {
        try {
            return converter.toJson(owner.get((V) view));
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    public Object getValue(Object view) {
        return get(view);
    }

    @SuppressWarnings("unchecked")
    public void set(Object view, Object value) {
        try {
            owner.set((V) view, converter.fromJson((S) value));
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    private PropertyException failure(RuntimeException e) {
        return e instanceof PropertyException ? (PropertyException) e : new PropertyException(name, e);
    }

    public void setValue(Object view, Object value) {
        set(view, value);
    }

    @Override
    public String toString() {
        return name + '@' + method;
    }
}
