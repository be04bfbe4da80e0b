package com.apptimize;

/**
 * A dynamic variable: its value comes from the variant the user is enrolled in,
 * or is the default value. Create it with one of the factories.
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String scope;

    ApptimizeVar(String name, Class<T> type, T defaultValue, String scope) {
        this.name = name;
        this.type = VarAccessor.typeOf(type);
        this.defaultValue = defaultValue;
        this.scope = scope;
    }

    /** @return the value for this user, or the default value */
    public T value() {
        return Apptimize.getVariableValue(this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return Apptimize.registerVariable(new ApptimizeVar<String>(name, String.class, defaultValue, null));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return Apptimize.registerVariable(new ApptimizeVar<Integer>(name, Integer.class, defaultValue, null));
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return Apptimize.registerVariable(new ApptimizeVar<Boolean>(name, Boolean.class, defaultValue, null));
    }
}
