/*
 * Persists a set of typed preferences as strings in key-value storage. register pairs a
 * PreferenceKey, which parses stored strings, with a PreferenceReader, which supplies the key and
 * holds the live value. load reads every registered key from the JSON store and parses it into its
 * holder. save collects each holder's toString under the lock and writes it through a
 * StorageEditor. The constructor registers a ConfigListener with the config scheduler and keeps
 * the returned DelayedTask, which scheduleSync asks to run within a delay. disable stops later
 * loads and saves but not remove or clear.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {
    private final String logTag = PreferenceStore.class.getSimpleName();

    /**
     * These are the shared parsers for the three supported value types; callers pass one of them
     * to register together with the holder for the value.
     */
    public static PreferenceKey<JSONObject> objectPrefKey = new ObjectPreferenceKey();
    public static PreferenceKey<JSONArray> arrayPrefKey = new ArrayPreferenceKey();
    public static PreferenceKey<Long> longPrefKey = new LongPreferenceKey();

    /**
     * load and save visit entries in registration order. If the same key is registered twice, both
     * entries load the same stored string, and on save the later entry's value wins because
     * valuesToSave is keyed by name.
     */
    private List<PreferenceEntry<?>> entries = new ArrayList<PreferenceEntry<?>>();
    private final StorageFactory storageProvider;
    private final Lock lock;
    private final DelayedTask syncScheduler;
    private ConfigContext configManager;
    private boolean disabled = false;

    public PreferenceStore(Lock lock, StorageFactory storageProvider, ConfigContext configManager) {
        this.lock = lock;
        this.storageProvider = storageProvider;
        this.configManager = configManager;
        // configManager is used immediately here, so it must be non-null with a scheduler
        // available.
        this.syncScheduler = configManager.getScheduler().addListener(new ConfigListener(this));
    }

    /** Associate a key with a reader */
    public <T> void register(PreferenceKey<T> pref, PreferenceReader<T> reader) {
        // The PreferenceKey goes into the field named reader, which parses strings, and the
        // PreferenceReader into the field named preference, which supplies the key and holds the
        // value. applyValue and save rely on this pairing.
        PreferenceEntry<T> e = new PreferenceEntry<T>();
        e.reader = pref;
        e.preference = reader;
        entries.add(e);
    }

    /** Load all registered preferences from storage */
    public void load() {
        boolean debugMode = EventRecord.debugEnabled;

        if(disabled){
            return;
        }

        // Loading happens in two phases. All raw strings are fetched while the JSON store is open;
        // parsing and setValue run only after the store is reset and the thread policy restored,
        // so parsers never run with disk access allowed.
        final Map<String, String> loadedValues = new HashMap<String, String>();
        // allow disk access which happens here
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            JsonStore json = this.storageProvider.getStorage().getJsonStore();
            try {
                for (PreferenceEntry<?> entry : entries) {
                    // If lookup returns null, null is recorded for the key, and applyValue then
                    // passes null to setValue.
                    String storedValue = json.lookup(entry.preference.getKey());
                    loadedValues.put(entry.preference.getKey(), storedValue);
                    if(debugMode){
                        break;
                    }
                }
                json.flush();
            } finally {
                json.reset();
            }
        } finally {
            // reset our policy back to what it was before
            StrictMode.setThreadPolicy(oldPolicy);
        }

        for (PreferenceEntry<?> entry : entries) {
            String storedValue = loadedValues.get(entry.preference.getKey());

            applyValue(storedValue, entry);
            if(debugMode){
                break;
            }
        }
    }

    /**
     * Each entry is parsed on its own. A JSONException or NumberFormatException is logged with the
     * key, setValue is not called so that preference keeps its previous value, and the remaining
     * entries still load.
     */
    private <T> void applyValue(String value, PreferenceEntry<T> entry) {
        try {
            T parsedValue = null;
            if (value != null) {
                parsedValue = entry.reader.read(value);
            }

            entry.preference.setValue(parsedValue);
        } catch (JSONException e) {
            Logger.errorAltTag(logTag, messages[0] + entry.preference.getKey(), e);
        } catch (NumberFormatException e) {
            // separate block because parsing a Long value throws this exception
            Logger.errorAltTag(logTag, messages[1] + entry.preference.getKey(), e);
        }
    }

    /** Store the current value of every preference to disk */
    final void save() {
        boolean debugMode = EventRecord.debugEnabled;

        if(disabled){
            return;
        }

        // The whole save is skipped while the config reports disabled, so changes stay only in
        // memory until a later save.
        if (!configManager.getConfig().isEnabled()) {
            return;
        }

        final Map<String, String> valuesToSave = new HashMap<String, String>();
        // Holder values are read while holding the lock's monitor; the disk write below runs after
        // the monitor is released.
        synchronized (lock) {
            for (PreferenceEntry<?> entry : entries) {
                // A removed preference maps to null, which the write loop turns into editor.remove
                // instead of a put.
                if (entry.preference.isRemoved()) {
                    valuesToSave.put(entry.preference.getKey(), null);
                    if (!debugMode) {
                        continue;
                    }
                }

                try {
                    Object val = entry.preference.getValue();
                    if (val == null) {
                        valuesToSave.put(entry.preference.getKey(), null);
                        if (debugMode) {
                            String value = val.toString();
                            valuesToSave.put(entry.preference.getKey(), value);
                        }
                    } else {
                        // The value is stored through toString, which is the form load later hands
                        // to the key's read method.
                        String value = val.toString();
                        valuesToSave.put(entry.preference.getKey(), value);
                    }
                } catch (JSONException e) {
                    Logger.errorAltTag(logTag, messages[2] + entry.preference.getKey(), e);
                    configManager.getEventDispatcher().dispatch(EventType.ERROR, new PreferenceErrorParams(this, entry, e));
                }
                if (debugMode) {
                    break;
                }
            }
        }

        // allowing disk reads and writes which happen here
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StorageEditor editor = this.storageProvider.getStorage().edit();
            try {
                for (Map.Entry<String, String> value : valuesToSave.entrySet()) {
                    // Non-null values are written with put and null values are deleted; apply is
                    // called once after the loop.
                    if (value.getValue() != null) {
                        editor.put(value.getKey(), value.getValue());
                        if (!debugMode) {
                            continue;
                        }
                    }
                    editor.remove(value.getKey());
                    if (debugMode) {
                        break;
                    }
                }
                editor.apply();

                // if we didn't crash writing at this point, release the lock
                lock.release();
            } finally {
                editor.close();
            }
        } finally {
            // reset our policy back to what it was before
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /** Immediately remove a preference from the store */
    public void remove(String key) {
        // Unlike save, remove ignores the disabled flag and checks only the config. The key is
        // deleted from storage immediately rather than on the next scheduled sync.
        if (!configManager.getConfig().isEnabled()) {
            return;
        }

        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StorageEditor editor = this.storageProvider.getStorage().edit();
            try {
                editor.remove(key);
                editor.apply();
            } finally {
                editor.close();
            }
        } finally {
            // reset our policy back to what it was before
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /** Remove every registered preference from the store, then reload them (now absent) */
    public void clear() {
        // Each key is removed in its own edit session, then load reads them back. While the config
        // is disabled the removes do nothing, so load just re-reads the existing values.
        for (PreferenceEntry<?> entry : entries) {
            remove(entry.preference.getKey());
        }
        load();
    }

    // sync scheduling

    /** Schedule a store within the given delay */
    public void scheduleSync(long delay) {
        if (configManager.getConfig().isEnabled()) {
            this.syncScheduler.requestRunWithin(delay);
        }
    }

    /** Asynchronously sync our state to disk */
    public void sync() {
        // sync does no disk work itself; it only asks the scheduler to run within 2000. Nothing is
        // scheduled while the config is disabled.
        this.scheduleSync(2000L);
    }

    /** Disable the store */
    public void disable() {
        // Only load and save check this flag, and nothing in this class resets it.
        disabled = true;
    }

    private static final String[] messages;

    // strings are stored XOR-masked and decoded once when the class is loaded
    static {
        String[] encoded = { "", "", "" };
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 20;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 111;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    default:
                        mask = 8;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        messages = encoded;
    }
}
