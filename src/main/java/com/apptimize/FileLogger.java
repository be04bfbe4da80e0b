/*
 * Static debug logger that appends JSON entries to a file under the app's files directory, active
 * only when the build flag DEBUG_LOGGING_BOOL is set and enable() has been called. init() must run
 * first to supply the Android context and the session source; until then writeEntry returns
 * without writing. Each log method builds a JSONObject and passes it to writeEntry, which opens
 * the writer on first use and writes the pretty-printed JSON line by line, each line prefixed with
 * a session and line number. shutdown() writes a final message, disables logging and closes the
 * writer.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLogger {

    private static final String className = FileLogger.class.getSimpleName();

    /**
     * Read only when the writer is first opened, to stamp entries with the current session id.
     */
    private static RuleContext sessionManager = null;

    /**
     * Stays null unless init runs with the debug flag set, which keeps writeEntry from writing
     * anything.
     */
    private static Context context = null;

    private static boolean enabled = false;

    /**
     * Opened lazily by writeEntry in append mode and reset to null by shutdown.
     */
    private static OutputStreamWriter logWriter = null;

    /**
     * Never reset, so numbering continues across entries, sessions and reopenings of the writer.
     */
    private static int lineCounter = 0;

    private static int sessionId = 0;

    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
    });

    // each string is stored XOR-ed with a repeating five-character key
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key is picked by the character's position modulo five, so the pattern
                // repeats every five characters.
                switch (j % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 72;
                        break;
                    case 3:
                        key = 123;
                        break;
                    default:
                        key = 63;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            // Interning lets equal decoded strings share one instance.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    public static void init(RuleContext sessionManager, Context context) {
        // With the flag off, the context stays null and writeEntry never writes.
        if (BuildConfig.DEBUG_LOGGING_BOOL) {
            FileLogger.sessionManager = sessionManager;
            FileLogger.context = context;
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static void shutdown() {
        // Logged before disabling, because logMessage returns early once enabled is false.
        logMessage(STRINGS[19]);
        enabled = false;
        if (logWriter != null) {
            try {
                logWriter.close();
            } catch (IOException e) {
                // do nothing
            } finally {
                logWriter = null;
            }
        }
    }

    public static void logField(String name, Object value) {
        if (BuildConfig.DEBUG_LOGGING_BOOL) {
            if (!enabled) {
                return;
            }
            String valueString = (value == null) ? STRINGS[18] : value.toString();
            // A value whose text contains either marker string is dropped entirely.
            if (valueString.contains(STRINGS[16]) || valueString.contains(STRINGS[17])) {
                return;
            }
            try {
                JSONObject json = new JSONObject().put(name, valueString);
                writeEntry("", json);
            } catch (JSONException e) {
                JSONObject json = new JSONObject();
                writeEntry("", json);
            }
        }
    }

    public static void logFieldWithStack(String name, Object value) {
        if (BuildConfig.DEBUG_LOGGING_BOOL) {
            if (!enabled) {
                return;
            }
            String valueString = (value == null) ? STRINGS[20] : value.toString();
            // Unlike logField, this writes only when the value lacks the marker, and it adds the
            // current thread's stack trace.
            if (!valueString.contains(STRINGS[22])) {
                try {
                    JSONObject json = new JSONObject().put(name, valueString).put(STRINGS[21], Arrays.toString(Thread.currentThread().getStackTrace()));
                    writeEntry("", json);
                } catch (JSONException e) {
                    JSONObject json = new JSONObject();
                    writeEntry("", json);
                }
            }
        }
    }

    public static void logMessage(String message) {
        if (BuildConfig.DEBUG_LOGGING_BOOL) {
            if (!enabled) {
                return;
            }
            try {
                JSONObject json = new JSONObject().put(STRINGS[0], message).put(STRINGS[1], Arrays.toString(Thread.currentThread().getStackTrace()));
                writeEntry("", json);
            } catch (JSONException e) {
                JSONObject json = new JSONObject();
                writeEntry("", json);
            }
        }
    }

    public static void logItems(String type, List<ViewChangeSet> items) {
        if (BuildConfig.DEBUG_LOGGING_BOOL) {
            if (!enabled) {
                return;
            }
            try {
                JSONArray jsonItems = new JSONArray();
                // A null list throws NullPointerException here, which the JSONException handler
                // does not catch.
                for (ViewChangeSet item : items) {
                    jsonItems.put(item.toJson());
                }
                JSONObject json = new JSONObject().
                        put(STRINGS[15], type).
                        put(STRINGS[13], Arrays.toString(Thread.currentThread().getStackTrace())).
                        put(STRINGS[14], jsonItems);
                writeEntry("", json);
            } catch (JSONException e) {
                JSONObject json = new JSONObject();
                writeEntry("", json);
            }
        }
    }


    /**
     * Synchronized on the class, so lines from concurrent callers do not interleave. The nested
     * logMessage call re-enters the lock.
     */
    public synchronized static void writeEntry(String command, JSONObject obj) {
        if (BuildConfig.DEBUG_LOGGING_BOOL) {
            if (!enabled || context == null) {
                return;
            }
            if (logWriter == null) {
                try {
                    Logger.infoRemote(className, STRINGS[9] + context.getFilesDir().getAbsolutePath());
                    File outFile = new File(context.getFilesDir().getAbsolutePath(), STRINGS[10]);
                    // logWriter is set before the session lookup, so if that lookup throws,
                    // entries are still written using the previous sessionId.
                    logWriter = new OutputStreamWriter(new FileOutputStream(outFile, true), STRINGS[12]);
                    System.out.println(STRINGS[2] + logWriter + STRINGS[3] + outFile);
                    sessionId = sessionManager.getSession().getId();
                    // This re-enters writeEntry with logWriter already open, so the session line
                    // is written before the entry that triggered the opening.
                    logMessage(STRINGS[7] + sessionId);
                } catch (Exception e) {
                    Logger.infoRemoteThrowable(className, STRINGS[6], e);
                }
            }
            if (logWriter != null) {
                // write the pretty-printed JSON one line at a time
                try {
                    // toString(4) pretty-prints with an indent of four. A JSONException here is
                    // logged remotely along with the command and the object.
                    String[] lines = obj.toString(4).split(STRINGS[8]);
                    String lineNum;
                    String line;
                    for (int i = 0; i < lines.length; i++) {
                        // prefix line with command, session and line number
                        lineNum = "" + sessionId + "" + lineCounter;
                        line = command + lineNum + STRINGS[11] + lines[i];
                        lineCounter++;
                        if (logWriter != null) {
                            try {
                                // A failed write is ignored, and the loop moves on to the next
                                // line.
                                logWriter.write(line + "\n");
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    }
                    try {
                        // Flushed once per entry, after all its lines are written.
                        logWriter.flush();
                    } catch (Exception e) {
                        // do nothing
                    }
                } catch (JSONException e) {
                    Logger.infoRemoteThrowable(className, STRINGS[5] + command + STRINGS[4] + obj, e);
                }
            }
        }
    }

}
