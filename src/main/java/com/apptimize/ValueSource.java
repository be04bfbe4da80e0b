/*
 * Gives read access to named values, key presence and flag state.
 */
package com.apptimize;

import java.util.Map;

public interface ValueSource {
    public Map<String, Object> getValues();
    public Object getValue(String name);
    public boolean containsKey(String key);
    public boolean isFlagSet(String flag);
}
