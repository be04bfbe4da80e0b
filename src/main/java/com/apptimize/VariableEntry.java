package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One variable of a variables report: its name, value, type and scope. */
final class VariableEntry extends JSONObject {
    VariableEntry(RemoteMessenger messenger, ApptimizeVar<?> variable, String name, Object value)
            throws JSONException {
        put("name", name);
        put("value", JSONObject.wrap(value));
        put("type", VarAccessor.getType(variable));
        putOpt("scope", VarAccessor.getScope(variable));
    }
}
