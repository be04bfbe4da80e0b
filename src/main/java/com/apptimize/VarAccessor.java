package com.apptimize;

/** Reads the data of an ApptimizeVar, and keeps the table of type ids. */
final class VarAccessor {

    private VarAccessor() {
    }

    /** The type id of a variable or entry holding values of this class. */
    static String typeOf(Class<?> valueClass) {
        return valueClass.getSimpleName();
    }

    static String getTag(ApptimizeVar<?> variable) {
        return DebugFlags.makeTag(variable.type, variable.scope, variable.name);
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    static String getScope(ApptimizeVar<?> variable) {
        return variable.scope;
    }

    static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    /** The value the dashboard lists for a variable: its default. */
    static Object getValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }
}
