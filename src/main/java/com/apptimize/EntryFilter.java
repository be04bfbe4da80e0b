/*
 * A predicate over one string-keyed map entry, tested by matches.
 */
package com.apptimize;

import java.util.Map;

public interface EntryFilter {
    boolean matches(Map.Entry<String, Object> entry);
}
