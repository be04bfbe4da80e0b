package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The dynamic variables the app has created, by name, so that the dashboard can list them. */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    /** @return the registered variable with the same name, type and scope, else the given one, now registered */
    static synchronized ApptimizeVar register(ApptimizeVar variable) {
        List<ApptimizeVar> list = variables.get(variable.name);
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            variables.put(variable.name, list);
        }
        for (ApptimizeVar known : list) {
            if (known.type.equals(variable.type) && FileIO.equal(known.scope, variable.scope)) {
                return known;
            }
        }
        list.add(variable);
        return variable;
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<ApptimizeVar>(entry.getValue())));
        }
        return Collections.unmodifiableMap(copy);
    }
}
