package com.apptimize;

final class RuntimeFlags {
    static boolean flag = false;
    static boolean debugEnabled = false;
    // Logs recoverable property errors when set
    static boolean verbose = false;
}
