package com.apptimize;

final class SdkSettings {
    /** when set, runner thread assertions are checked */
    static boolean debugChecks = false;
}
