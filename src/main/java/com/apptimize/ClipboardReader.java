package com.apptimize;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/** Reads the primary clip on a thread of its own, with a Looper, into result (null if it cannot). */
final class ClipboardReader extends Thread {
    private static final String TAG = ClipboardReader.class.getSimpleName();
    // hidden constants: the messages logged when the clipboard is unavailable or not allowed
    private static final String NO_CLIPBOARD = "";
    private static final String NOT_ALLOWED = "";

    private final Context context;
    private final AtomicReference<Object> result;

    ClipboardReader(Context context, AtomicReference<Object> result) {
        this.context = context;
        this.result = result;
    }

    @Override
    public void run() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null) {
                Logger.warningAltTag(TAG, NO_CLIPBOARD);
                return;
            }
            result.set(clipboardManager.getPrimaryClip());
        } catch (SecurityException e) {
            Logger.warningAltTag(TAG, NOT_ALLOWED);
        } catch (NullPointerException e) {
            // no clip to read
        } finally {
            Looper.myLooper().quit();
        }
    }
}
