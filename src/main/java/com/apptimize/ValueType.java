package com.apptimize;

/**
 * Shape of the value a targeting operator works on.
 */
enum ValueType {
    SCALAR,
    LIST,
    SET,
    MAP_LIST,
    COMPOUND,
    LOOKUP,
    UNKNOWN
}
