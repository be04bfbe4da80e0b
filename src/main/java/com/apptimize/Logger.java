/*
 * Routes all SDK logging through two private log methods; the public helpers differ only in level
 * and in two flags, altTag and remote. In release builds (BuildConfig.DEBUG false) a message is
 * dropped unless altTag is set, and its scope is replaced by a fixed tag. In debug builds the
 * scope is the tag and every level prints. Remote messages go to LogReporter after the altTag
 * check but before the minLevel check, so local filtering never hides them from the report. The
 * throwable overload may first trim the error when compact stack traces are enabled.
 */
package com.apptimize;

import android.util.Log;

public class Logger {

    /**
     * Lowest level still printed to Logcat in release builds: a message is dropped when minLevel's
     * ordinal exceeds its own, so levels declared before minLevel in LogLevel are dropped. It is
     * shared by all threads and changed only through setLevel.
     */
    private static ApptimizeOptions.LogLevel minLevel = ApptimizeOptions.LogLevel.VERBOSE;

    public static int counter = 0;

    /**
     * Index map: 0 to 4 prefix messages in the plain log (INFO 0, ERROR 1, DEBUG 2, WARNING 3,
     * VERBOSE 4), and 5 is its release tag; 6 to 10 prefix the throwable log (VERBOSE 6, ERROR 7,
     * DEBUG 8, INFO 9, WARNING 10), and 11 is its release tag. Reordering the entries breaks these
     * lookups.
     */
    private static final String[] strings = {
            "", "", "", "", "", "", "", "", "", "", "", ""
    };

    /**
     * Affects only local printing in release builds; debug builds and remote reports ignore it.
     */
    public static void setLevel(ApptimizeOptions.LogLevel level) {
        minLevel = level;
    }

    /**
     * Copies the throwable and its causes, keeping only the top stack frame of each.
     */
    private static Throwable trimThrowable(Throwable error) {
        if (error == null) {
            return null;
        }
        // The cause chain is trimmed first through recursion; the copy keeps each message, but
        // every link becomes a plain Throwable, so original exception classes are not carried
        // over.
        Throwable newError = new Throwable(error.getMessage(), trimThrowable(error.getCause()));
        // An empty stack trace has no element 0 to keep, so the copy gets an empty one instead.
        if (error.getStackTrace().length == 0) {
            newError.setStackTrace(new StackTraceElement[]{});
        } else {
            newError.setStackTrace(new StackTraceElement[]{error.getStackTrace()[0]});
        }
        return newError;
    }

    public static String stackTraceString(Throwable error) {
        return Log.getStackTraceString(error);
    }

    /**
     * Every public helper from here down only forwards to log with a fixed level and flags. Names
     * with AltTag set altTag, so those messages survive release builds; names with Remote set
     * remote; Throwable variants use the overload that carries the error.
     */
    public static void debug(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.DEBUG, false, false, scope, message);
    }

    public static void debugThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.DEBUG, false, false, scope, message, error);
    }

    public static void error(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.ERROR, false, false, scope, message);
    }

    public static void errorThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.ERROR, false, false, scope, message, error);
    }

    public static void info(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.INFO, false, false, scope, message);
    }

    public static void infoThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.INFO, false, false, scope, message, error);
    }

    public static void verbose(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.VERBOSE, false, false, scope, message);
    }

    public static void warning(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.WARNING, false, false, scope, message);
    }

    public static void warningThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.WARNING, false, false, scope, message, error);
    }

    public static void debugAltTag(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.DEBUG, true, false, scope, message);
    }

    public static void errorAltTag(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.ERROR, true, false, scope, message);
    }

    public static void errorAltTagThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.ERROR, true, false, scope, message, error);
    }

    /**
     * Takes the same arguments and flags as errorAltTagThrowable, so the two behave identically.
     */
    public static void errorAltTag(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.ERROR, true, false, scope, message, error);
    }

    public static void infoAltTag(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.INFO, true, false, scope, message);
    }

    public static void infoAltTagThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.INFO, true, false, scope, message, error);
    }

    public static void verboseAltTag(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.VERBOSE, true, false, scope, message);
    }

    public static void warningAltTag(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.WARNING, true, false, scope, message);
    }

    public static void warningAltTagThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.WARNING, true, false, scope, message, error);
    }

    public static void debugRemote(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.DEBUG, false, true, scope, message);
    }

    public static void debugRemoteThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.DEBUG, false, true, scope, message, error);
    }

    public static void errorRemote(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.ERROR, false, true, scope, message);
    }

    public static void errorRemoteThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.ERROR, false, true, scope, message, error);
    }

    public static void infoRemote(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.INFO, false, true, scope, message);
    }

    public static void infoRemoteThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.INFO, false, true, scope, message, error);
    }

    public static void warningRemote(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.WARNING, false, true, scope, message);
    }

    public static void warningRemoteThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.WARNING, false, true, scope, message, error);
    }

    public static void debugAltTagRemote(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.DEBUG, true, true, scope, message);
    }

    public static void errorAltTagRemote(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.ERROR, true, true, scope, message);
    }

    public static void errorAltTagRemoteThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.ERROR, true, true, scope, message, error);
    }

    public static void infoAltTagRemote(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.INFO, true, true, scope, message);
    }

    public static void verboseAltTagRemote(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.VERBOSE, true, true, scope, message);
    }

    public static void warningAltTagRemote(String scope, String message) {
        Logger.log(ApptimizeOptions.LogLevel.WARNING, true, true, scope, message);
    }

    public static void warningAltTagRemoteThrowable(String scope, String message, Throwable error) {
        Logger.log(ApptimizeOptions.LogLevel.WARNING, true, true, scope, message, error);
    }

    private static void log(ApptimizeOptions.LogLevel level, boolean altTag,
                            boolean remote, String scope, String message) {
        // Example: in a debug build, warning("Net", m) prints m with prefix strings[3] under tag
        // Net; in a release build the same call returns at the altTag check and prints nothing.
        String tag = scope;
        // Outside debug builds only alt-tag messages are logged, under a fixed tag.
        if (!BuildConfig.DEBUG) {
            if (!altTag) {
                return;
            }
            tag = strings[5];
        }
        // Reached only by messages that passed the altTag rule, so in a release build a non-altTag
        // remote call is neither reported nor printed.
        if (remote) {
            LogReporter.report(level.getTag(), tag, message, null);
        }

        // Level filtering applies only to release builds; reporting above has already happened,
        // whatever the level.
        if (!BuildConfig.DEBUG) {
            if (minLevel.ordinal() > level.ordinal()) {
                return;
            }
        }

        // Each level gets its own prefix from strings; a LogLevel not listed here falls through
        // and prints nothing.
        switch (level) {
            case ERROR:
                Log.e(tag, strings[1] + message);
                break;
            case WARNING:
                Log.w(tag, strings[3] + message);
                break;
            case INFO:
                Log.i(tag, strings[0] + message);
                break;
            case DEBUG:
                Log.d(tag, strings[2] + message);
                break;
            case VERBOSE:
                Log.v(tag, strings[4] + message);
                break;
        }
    }

    /**
     * Follows the same order of steps as the plain log, carrying error through; a null error stays
     * null, since trimThrowable returns null for it.
     */
    private static void log(ApptimizeOptions.LogLevel level, boolean altTag,
                            boolean remote, String scope, String message, Throwable error) {
        String tag = scope;
        // Outside debug builds only alt-tag messages are logged, under a fixed tag.
        if (!BuildConfig.DEBUG) {
            if (!altTag) {
                return;
            }
            tag = strings[11];
        }
        // Trimming runs only when the flag is on and the build is a release build, and it happens
        // before reporting, so both LogReporter and Logcat see the trimmed copy.
        if (FeatureFlags.compactStackTraces()) {
            if (!BuildConfig.DEBUG) {
                error = trimThrowable(error);
            }
        }
        if (remote) {
            LogReporter.report(level.getTag(), tag, message, error);
        }

        if (!BuildConfig.DEBUG) {
            if (minLevel.ordinal() > level.ordinal()) {
                return;
            }
        }

        switch (level) {
            case ERROR:
                // Log methods that take a throwable append its stack trace to the printed message.
                Log.e(tag, strings[7] + message, error);
                break;
            case WARNING:
                Log.w(tag, strings[10] + message, error);
                break;
            case INFO:
                Log.i(tag, strings[9] + message, error);
                break;
            case DEBUG:
                Log.d(tag, strings[8] + message, error);
                break;
            case VERBOSE:
                Log.v(tag, strings[6] + message, error);
                break;
        }
    }
}
