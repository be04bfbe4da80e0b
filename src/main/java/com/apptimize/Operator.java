/*
 * Lists targeting-rule operators and maps them to and from their lower-case names.
 */
package com.apptimize;

import java.util.Locale;

/**
 * Operator of a targeting rule; written to JSON under its lower-case name.
 */
enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES_REGEX,
    NOT_MATCHES_REGEX,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL,
    IS_TRUE,
    MAP_LIST_MATCH,
    IN_LIST,
    NOT_IN_LIST,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNDEFINED,
    IS_DEFINED,
    IS_NULL,
    IS_NOT_NULL,
    HAS_KEY,
    LACKS_KEY,
    IS_KNOWN_OPERATOR,
    IS_UNKNOWN_OPERATOR,
    UNKNOWN;

    /**
     * Matches case-sensitively against the lower-case form, so "equals" gives EQUALS, while
     * "EQUALS" or null gives UNKNOWN.
     */
    static Operator fromString(String s) {
        for (Operator operator : values()) {
            if (operator.toString().equals(s)) {
                return operator;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the lower-casing independent of the device locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
