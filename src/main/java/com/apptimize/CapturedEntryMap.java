/*
 * A one-entry HashMap that remembers its owner, a name and a captured object, and stores that
 * object under the name when constructed.
 */
package com.apptimize;

import java.util.HashMap;

class CapturedEntryMap extends HashMap<String, Object> {
    final String name;
    final Object obj;
    final ExperimentManager owner;

    CapturedEntryMap(ExperimentManager manager, String str, Object capture) {
        super();
        owner = manager;
        name = str;
        obj = capture;
        put(name, obj);
    }
}
