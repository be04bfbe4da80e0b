package com.apptimize;

import org.json.JSONObject;

/**
 * JSON form of a ConfigSection, under the keys ConfigSection.fromJson reads.
 */
class ConfigJsonWriter extends JSONObject {
    ConfigJsonWriter(ConfigSection section) {
        put(ConfigSection.strings[2], ViewChangeSet.toJsonArray(section.items));
        put(ConfigSection.strings[1], section.key);
        put(ConfigSection.strings[0], section.value);
    }
}
