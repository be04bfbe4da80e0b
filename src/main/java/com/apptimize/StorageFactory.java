/*
 * Keeps the whole store as one in-memory JSONObject mirrored to a file through AtomicFile.
 * refresh() loads it, lookup and getSnapshot read it, and write(), editor commits and reset change
 * it. Each change marks the store dirty and flushes at once; dirty stays set while a write fails,
 * so getPending can report the unwritten state. All access to data goes through synchronized
 * methods on the factory.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A file-backed JSON key/value store of the SDK; getStorage() gives the one store of this factory. */
class StorageFactory implements ComponentSource, JsonStore, JsonDocument {
    private static final String TAG = StorageFactory.class.getSimpleName();

    private final AtomicFile file;
    private JSONObject data = new JSONObject();
    private boolean dirty;

    StorageFactory(Context context, String fileName) {
        // Not in the files folder: the image cache cleans that one up.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), fileName));
    }

    ComponentSource getStorage() {
        return this;
    }

    /** Loads the file, if there is one. */
    @Override
    public synchronized void refresh() {
        // The disk read is allowed under StrictMode for this call only, and the old policy is
        // restored in finally.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            // With no file, the current data stays; an unreadable or non-JSON file is logged and
            // also leaves data as it was.
            if (file.getBaseFile().exists()) {
                data = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            Logger.errorThrowable(TAG, file.getBaseFile().getName(), e);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    @Override
    public JsonStore getDescriptor() {
        return this;
    }

    @Override
    public StorageEditor getSettings() {
        return new Editor(this);
    }

    @Override
    public synchronized String lookup(String key) {
        // A missing key gives null.
        return data.optString(key, null);
    }

    /** Writes the changes not yet written, replacing the file atomically. */
    @Override
    public synchronized void flush() {
        if (!dirty) {
            return;
        }
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
            // dirty is cleared only after finishWrite succeeds; on failure, failWrite drops the
            // partial file and the next flush writes again.
            dirty = false;
        } catch (IOException e) {
            file.failWrite(out);
            Logger.errorThrowable(TAG, file.getBaseFile().getName(), e);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    @Override
    public synchronized void reset() {
        data = new JSONObject();
        dirty = false;
        // Drops unwritten changes and reloads from the file, so the store returns to its last
        // written state.
        refresh();
    }

    /** @return the unwritten state, if a write failed */
    @Override
    public synchronized List<JSONObject> getPending() {
        return dirty ? Collections.singletonList(getSnapshot()) : Collections.<JSONObject>emptyList();
    }

    @Override
    public synchronized int size() {
        return data.length();
    }

    @Override
    public synchronized JSONObject getSnapshot() {
        // A deep copy made by reserializing, so callers cannot change the stored data.
        return new JSONObject(data.toString());
    }

    /** @return the whole store as one document, null when it is empty */
    @Override
    public synchronized JSONObject read() {
        return data.length() == 0 ? null : getSnapshot();
    }

    @Override
    public synchronized void write(JSONObject json) {
        // Null clears the store; otherwise the input is copied, so later edits to json do not
        // reach the store.
        data = json == null ? new JSONObject() : new JSONObject(json.toString());
        dirty = true;
        flush();
    }

    private synchronized void apply(Map<String, String> changes) {
        for (Map.Entry<String, String> change : changes.entrySet()) {
            // A null value, as staged by remove(), deletes the key.
            if (change.getValue() == null) {
                data.remove(change.getKey());
            } else {
                data.put(change.getKey(), change.getValue());
            }
        }
        dirty = true;
        flush();
    }

    /** Stages puts and removes; apply() writes them together. */
    private static final class Editor implements StorageEditor {
        private final StorageFactory store;
        private final Map<String, String> changes = new HashMap<String, String>();

        Editor(StorageFactory store) {
            this.store = store;
        }

        @Override
        public void put(String key, String value) {
            changes.put(key, value);
        }

        @Override
        public void remove(String key) {
            // Null marks a removal; a later put of the same key replaces it, so the last call
            // wins.
            changes.put(key, null);
        }

        @Override
        public void apply() {
            store.apply(changes);
            // Changes are cleared after the commit, so the editor can stage a new batch.
            changes.clear();
        }

        @Override
        public void close() {
            changes.clear();
        }
    }
}
