package com.apptimize;

final class Constants {
    // A method name that is never traced
    static final String ignoredMethodName = "toString";
}
