package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

/** The SDK's app-private key/value settings, kept in one SharedPreferences file of the host app. */
public final class PrefsStore {
    private static final String TAG = PrefsStore.class.getSimpleName();
    // hidden constants: the preferences file name, and the message logged for a value of another type
    private static final String NAME = "";
    private static final String WRONG_TYPE = "";

    private static volatile PrefsStore instance;
    private static volatile ConfigContext container;

    private volatile Context appContext;

    private PrefsStore() {
    }

    public static PrefsStore getInstance() {
        if (instance == null) {
            synchronized (PrefsStore.class) {
                if (instance == null) {
                    instance = new PrefsStore();
                }
            }
        }
        return instance;
    }

    /** Keeps the service container that owns these settings. */
    public static void register(ConfigContext container) {
        PrefsStore.container = container;
    }

    /** Saves the application context and opens the file once, so that later reads do not block on it. */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            prefs(appContext);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    Context getContext() {
        return appContext;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key, String defValue) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            return prefs(context).getString(key, defValue);
        } catch (ClassCastException e) {
            Logger.errorThrowable(TAG, WRONG_TYPE + key, e);
            return defValue;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public void putString(Context context, String key, String value) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            prefs(context).edit().putString(key, value).apply();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public void setString(Context context, String key, String value) {
        putString(context, key, value);
    }

    /** Runs a read-modify-write on the settings and commits it before returning. */
    public void register(Context context, PrefsEditor action) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            synchronized (this) {
                SharedPreferences prefs = prefs(context);
                SharedPreferences.Editor editor = prefs.edit();
                action.apply(prefs, editor);
                editor.commit();
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
