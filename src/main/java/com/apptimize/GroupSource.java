package com.apptimize;

import java.util.Map;
import java.util.Set;

/** Supplies the user's group memberships (group to member values) used by targeting; never null. */
interface GroupSource {
    Map<String, Set<String>> getGroups();
}
