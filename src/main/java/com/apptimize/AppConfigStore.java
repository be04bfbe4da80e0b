/*
 * Decides, for the current user in this app process, whether this store's logging mode is enabled,
 * and keeps the state behind that choice. The constructor resolves the process name and loads the
 * cached and default configs under keys built from it. It also reads a cache file that is used
 * once, and sets the blocked and forced flags from user-id sets stored in PrefsStore. Later,
 * applyConfig can turn logging on from profile settings, logMessage prefixes and routes messages
 * only while enabled, and flushPendingEvents reports what the constructor found as diagnostic
 * events. The enabled flag is read and written under the instance lock, and the cache-file methods
 * need the cacheFile that only the full constructor path sets.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigStore
{
    // Strings are stored masked and unmasked once when the class loads.
    private static final String[] STRINGS = {
            unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
            unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
            unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
            unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
            unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
            unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""),
            unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask("")
    };

    /**
     * Holds the config loaded under the process-specific storage key; flushPendingEvents reports
     * it once and then sets it to null.
     */
    TimestampedValue cachedConfig = null;
    /**
     * Only its timestamp is used here, as the baseline for the cached config in the constructor.
     */
    TimestampedValue defaultConfig = null;

    /**
     * When non-null, recordCurrentProcess logs this status, logMessage appends it to every prefix
     * and flushPendingEvents sends it. It comes from the cache file or from one of the two label
     * and timestamp branches in the constructor.
     */
    private String cacheKey = null;

    /**
     * Guarded by the instance lock through isEnabled, setEnabled and the synchronized block in
     * applyConfig.
     */
    private boolean enabled = false;
    /**
     * Set when the user id is in a stored set or in the profile's enabling set; logMessage then
     * uses the prefix that contains the user id.
     */
    private boolean forced = false;
    /**
     * Fixed at construction and false on both early-return paths, so isAvailable then depends only
     * on enabled.
     */
    private final boolean blocked;

    /**
     * Stays empty unless the process check finds this pid; the key and file-name helpers treat the
     * empty value as a request for their base names.
     */
    private String processName = "";
    private final Context appContext;
    private final File cacheFile;
    private final boolean debugMode;

    /**
     * There are three paths. When debug mode and the process check are both off, or on API levels
     * below 19, it enables at once and skips all file and preference work. Otherwise it computes
     * the flags below, and enabled ends up equal to forced.
     */
    public AppConfigStore(Context context, RuleContext ruleContext, boolean checkForMultipleProcesses, boolean debugMode)
    {
        appContext = context.getApplicationContext();
        this.debugMode = debugMode;

        if (!debugMode && !checkForMultipleProcesses)
        {
            blocked = false;
            cacheFile = null;
            cacheKey = null;
            forced = false;
            enabled = true;
            return;
        }

        if (Build.VERSION.SDK_INT < 19)
        {
            blocked = false;
            cacheFile = null;
            cacheKey = null;
            forced = false;
            enabled = true;
            Apptimize.b(STRINGS[16]);
            return;
        }

        // Resolve the name of this process from the running app processes.
        if (checkForMultipleProcesses)
        {
            // Any failure here, such as a null process list, leaves processName empty, so the
            // shared non-process keys are used.
            try {
                int pid = android.os.Process.myPid();
                ActivityManager am = (ActivityManager) context.getSystemService(STRINGS[21]);
                for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses()) {
                    if (pi.pid == pid) {
                        processName = pi.processName;
                        break;
                    }
                }
            } catch(Exception ignored) {
            }
        }

        // Must run after the process-name lookup, because getStorageKey and getTimestampKey build
        // their keys from processName.
        cachedConfig = ConfigFiles.loadConfig(context, ruleContext, getStorageKey());
        if (cachedConfig!=null) Logger.debugRemote(TAG, STRINGS[13] + cachedConfig.getTimestamp().getTime()+" "+cachedConfig.getTimestamp()+STRINGS[20]+cachedConfig.getLabel());

        defaultConfig = ConfigFiles.loadDefaultConfig(context, ruleContext, getTimestampKey());
        if (defaultConfig!=null) Logger.debugRemote(TAG, STRINGS[18] + defaultConfig.getTimestamp().getTime()+" "+defaultConfig.getTimestamp());
        
        // Allows disk reads on this thread only while the cache file is opened and read; the
        // finally block restores the previous policy even if reading throws.
        final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), getCacheFileName());
            cacheKey = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
        // Any content read from the cache file becomes the status and is recorded. The file is
        // then deleted so the next start does not see it again.
        if (cacheKey!=null)
        {
            recordCurrentProcess();
            cacheFile.delete();
        }

        if (cachedConfig != null && cachedConfig.getLabel() != null && cachedConfig.getLabel().length() > 0 &&
                cachedConfig.getLabel().split("").length > 0 && cachedConfig.getLabel().split("")[0].equals(STRINGS[22])) {
            cacheKey = STRINGS[17];
            recordCurrentProcess();
        }
        // Only when the cached config is less than a minute newer than the default config.
        else if (cacheKey == null && cachedConfig != null && defaultConfig != null && cachedConfig.getTimestamp().getTime() < defaultConfig.getTimestamp().getTime() + 60 * 1000)
        {
            // Reached only when the cache file gave nothing and the cached timestamp is below the
            // default timestamp plus 60,000 ms. For example, with a default of 1,000,000 ms, a
            // cached value of 1,050,000 passes because it is below 1,060,000, and so does any
            // cached value older than the default; 1,070,000 does not.
            cacheKey = STRINGS[15];
            recordCurrentProcess();
        }

        // Membership is tested against the current user id. A missing or malformed preference
        // gives an empty set, which leaves blocked false.
        Set<String> blockedIdentifiers = loadStringSet(STRINGS[23]);
        blocked = blockedIdentifiers.contains(ArgChecker.getUserId());
        Logger.debugRemote(TAG, STRINGS[14] + blocked +
                STRINGS[19] + blockedIdentifiers);

        forced = loadStringSet(STRINGS[12]).contains(ArgChecker.getUserId());

        // Only forced users start enabled; the others stay disabled until applyConfig or
        // setEnabled turns them on.
        enabled = forced;
    }

    private static final String TAG = AppConfigStore.class.getSimpleName();

    // Reads the whole cache file; returns null if it is missing or cannot be read.
    public String readCacheFile()
    {
        // The scanner's delimiter decides how much text comes back as one token. An empty file
        // makes next throw, which is caught and gives null like any other read error.
        if (!cacheFile.exists()) return null;

        Scanner s = null;
        try {
            s = new Scanner(cacheFile, STRINGS[36]);
            return s.useDelimiter(STRINGS[35]).next();
        } catch (Exception e) {
            Logger.debugRemote(TAG, STRINGS[37] + e);
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return null;
    }

    /**
     * Logs the current status, then saves a JSON array made of the ids loaded from one stored set
     * plus the current user id.
     */
    private void recordCurrentProcess() {
        final String userID = ArgChecker.getUserId();
        Logger.warningAltTag(TAG, STRINGS[5] + cacheKey);

        Set<String> makeWarningIdentifiers = loadStringSet(STRINGS[3]);
        makeWarningIdentifiers.add(userID);
        saveString(STRINGS[4], new JSONArray(makeWarningIdentifiers).toString());
    }

    public void applyConfig(JSONObject profileSettings)
    {
        // Read before the try so the finally block can use it. An exception from reading or saving
        // the other set still propagates after the enabling check has run.
        Set<String> enablingIdentifiers = readStringSet(profileSettings, STRINGS[1]);
        try {
            Set<String> savedIdentifiers = readStringSet(profileSettings, STRINGS[0]);
            saveString(STRINGS[2], new JSONArray(savedIdentifiers).toString());
        } finally {
            // Always checked, even if reading or saving the other identifiers fails.
            if (enablingIdentifiers.contains(ArgChecker.getUserId()))
            {
                boolean freshlyEnabled = false;
                // freshlyEnabled is computed under the lock, so only a call that moves enabled
                // from false to true triggers Apptimize.b, which then runs outside the lock.
                synchronized (this) {
                    freshlyEnabled = !enabled;
                    enabled = true;
                    forced = true;
                }

                if (freshlyEnabled) {
                    Apptimize.b();
                }
            }
        }
    }
    
    private String getCacheFileName()
    {
        // With an empty processName, every process without a resolved name shares one cache-file
        // name per user id.
        if (processName.equals("")) return STRINGS[31] + ArgChecker.getUserId();
        return STRINGS[30] + processName + "" + ArgChecker.getUserId();
    }
    
    private String getStorageKey()
    {
        // Each named process gets its own key, so it loads its own cached config.
        if (processName.equals("")) return STRINGS[7];
        return STRINGS[6] + processName;
    }
    
    private String getSettingsKey()
    {
        return STRINGS[32];
    }
    
    private String getTimestampKey()
    {
        if (processName.equals("")) return STRINGS[41];
        return STRINGS[40] + processName;
    }

    public synchronized boolean isEnabled()
    {
        return enabled;
    }

    public String getStoragePath(Context context)
    {
        // Uses the same key the constructor loaded from, so the path points at this process's
        // cached config.
        return ConfigFiles.getFile(context, getStorageKey()).getAbsolutePath();
    }
    
    public String getFilePath(Context context)
    {
        // SdkFlags.useAlternateStorage chooses a file under DeviceUtils' external location instead
        // of the ConfigFiles location; the key is the same in both cases.
        File f = SdkFlags.useAlternateStorage ? new File(DeviceUtils.getExternalFile(), getSettingsKey())
                : ConfigFiles.getFile(context, getSettingsKey());
        return f.getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enable)
    {
        this.enabled = enable;
    }

    public boolean logMessage(ApptimizeOptions.LogLevel level, String altTag, String message)
    {
        // Prefix precedence is forced, then debugMode, then the default, and the status segment is
        // added only when a status exists. The method returns true whenever enabled and false
        // otherwise, and only the five listed levels are passed to a logger.
        if (isEnabled()) {
            String prefix;
            if (forced)
            {
                prefix = STRINGS[28] + ArgChecker.getUserId() + STRINGS[24];
            }
            else
            {
                if (debugMode)
                {
                    prefix = STRINGS[25];
                }
                else
                {
                    prefix = STRINGS[26];
                }
            }

            String appKey = (cacheKey != null) ? STRINGS[29] + cacheKey + "" : "";
            String modifiedMessage = prefix + appKey + STRINGS[27] + message;
            switch (level) {
                case VERBOSE:
                    Logger.verboseAltTagRemote(altTag, modifiedMessage);
                    break;
                case DEBUG:
                    Logger.debugAltTagRemote(altTag, modifiedMessage);
                    break;
                case INFO:
                    Logger.infoAltTagRemote(altTag, modifiedMessage);
                    break;
                case WARNING:
                    Logger.warningAltTagRemote(altTag, modifiedMessage);
                    break;
                case ERROR:
                    Logger.errorAltTagRemote(altTag, modifiedMessage);
                    break;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    // Writes the cache file; returns false if writing or closing fails.
    public synchronized boolean writeCacheFile(String cacheContents)
    {
        // Allow disk writes on the calling thread.
        final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        // UnsupportedEncodingException from getBytes is an IOException, so a bad charset also
        // gives false. A failed close returns false even after a complete write, and the outer
        // finally restores the thread policy on every path.
        try {
            FileOutputStream outputStream = null;
            boolean written = false;
            try {
                outputStream = new FileOutputStream(cacheFile);
                byte[] bytes = cacheContents.getBytes(STRINGS[11]);
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();
                written = true;
            } catch (IOException ignored) {
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                        return false;
                    }
            }
            }
            return written;
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    public synchronized void deleteCacheFile()
    {
        // Holds the same lock as writeCacheFile, so on this instance a delete cannot interleave
        // with a write.
        final StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    public synchronized boolean isAvailable()
    {
        // True only for a user who is neither blocked nor already enabled. For example, it is
        // false after either early constructor path, because those paths set enabled.
        return !blocked && !enabled;
    }
    
    private synchronized Set<String> loadStringSet(String key)
    {
        Set<String> set = new HashSet<String>();
        
        String json = PrefsStore.getInstance().getString(appContext, key, null);
        if (json != null) {
            // A JSONException is logged and the ids added before it are returned, which is an
            // empty set when the stored text does not parse.
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    set.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                Logger.errorThrowable(TAG, STRINGS[34], e);
            }
        }
        
        return set;
    }

    private synchronized void saveString(String key, String value)
    {
        PrefsStore.getInstance().putString(appContext, key, value);
    }

    private static Set<String> readStringSet(JSONObject profileSettings, String key)
    {
        Set<String> set = new HashSet<String>();
        
        // A missing key or a non-array value gives an empty set. Each entry that cannot be read as
        // a string is skipped on its own, so one bad entry does not drop the rest.
        JSONArray jsonArray = profileSettings.optJSONArray(key);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                	set.add(jsonArray.getString(i));
                } catch (JSONException e) {
                	// Failed to get string at an index, skip over it
                	Logger.errorThrowable(TAG, STRINGS[33], e);
                }
            }
        }
        
        return set;
    }

    public void flushPendingEvents(final RuleContext ruleContext)
    {
        // Sent at most once per instance, because cachedConfig is cleared after the event.
        if (cachedConfig != null)
        {
            Map<String, Object> properties = new HashMap<>();
            if (cachedConfig.getLabel() != null && cachedConfig.getLabel().length() > 0)
                properties.put(STRINGS[38], cachedConfig.getLabel());
            ruleContext.getEventTracker().trackEvent(DiagnosticEventType.CACHED_CONFIG_LOADED, properties);
            cachedConfig = null;
        }

        // The status event is sent on every call while the status is non-empty. A blocked user
        // with no status still gets the status event, without properties.
        if (cacheKey != null && cacheKey.length() != 0)
        {
            Map<String, Object> properties = new HashMap<>();
            properties.put(STRINGS[39], cacheKey);
            ruleContext.getEventTracker().trackEvent(DiagnosticEventType.CONFIG_CACHE_STATUS, properties);
        }
        else if(blocked){
            ruleContext.getEventTracker().trackSimpleEvent(DiagnosticEventType.CONFIG_CACHE_STATUS);
        }
    }

    public static void cleanupOldFiles(final Context context, final RuleContext ruleContext)
    {
        final File f = ConfigFiles.getDirectory(context);
        // listFiles returns null when the directory is missing or unreadable, and the check below
        // skips that case. Each file whose name has one of the three prefixes is loaded with its
        // own name as the storage key.
        File []fl = f.listFiles();
        
        if (fl != null && fl.length > 0) {
            for (File file: fl) {
                if (file.getName().startsWith(STRINGS[10])||
                        file.getName().startsWith(STRINGS[8])||
                        file.getName().startsWith(STRINGS[9]))
                {
                    String systemName = file.getName();
                    ConfigFiles.loadConfig(context, ruleContext, systemName);
                }
            }
        }
    }

    private static String unmask(String masked)
    {
        // Each character is XORed with the value maskAt gives for its position, and the result is
        // interned. XOR with the same sequence reverses itself, so masking and unmasking are the
        // same operation.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ maskAt(index));
        }
        return new String(chars).intern();
    }

    private static int maskAt(int index)
    {
        // The values repeat every five positions, so index 5 uses the same value as index 0 and
        // index 7 the same as index 2.
        switch (index % 5) {
            case 0:
                return 65;
            case 1:
                return 3;
            case 2:
                return 23;
            case 3:
                return 17;
            default:
                return 81;
        }
    }
}
