package com.apptimize;

import java.util.HashMap;

/**
 * This hashmap always contains {@link #errorCodeKey} mapped to the error code.
 */
final class ErrorParams extends HashMap<String, Object> {
    final String errorCode;
    private static final String errorCodeKey = "";

    ErrorParams(String errorCode) {
        super();
        this.errorCode = errorCode;
        this.put(errorCodeKey, errorCode);
    }
}
