/*
 * Static Android helpers: launch and version state kept in preferences, stored ids, finding the
 * current activity, a debuggable-or-signature check, CPU ABI tests, clipboard reads, process names
 * and main-thread posting. The class-load block builds the strings table, which many methods index
 * for preference keys, log text, service names and JSON keys. Several results are computed on
 * first use and cached in static fields for the life of the process: cpuAbi, debuggable, and the
 * pair firstLaunch and versionUpdated, which one loader fills together.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A null in a cached Boolean or String field below means "not computed yet"; nothing resets these
 * fields, so a cached value lasts until the process ends.
 */
public class DeviceUtils {
    public static final String tag = DeviceUtils.class.getSimpleName();
    private static String cpuAbi;
    private static Boolean debuggable;
    /**
     * Null when no main looper exists at class load; runOnMainThread then hands work to the shared
     * executor instead.
     */
    private static final Handler mainHandler;
    /**
     * A signing certificate's subject must contain every entry here for hasExpectedSignature to
     * accept it.
     */
    private static final Set<String> requiredSignatureParts;

    private static Boolean versionUpdated;

    private static Boolean firstLaunch;
    /**
     * Indexed by fixed positions across the class; filled once in the static block and not changed
     * afterwards.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        firstLaunch = null;
        versionUpdated = null;
        // Built from table entries 51 to 53; as a set, the containsAll check ignores their order.
        requiredSignatureParts = new HashSet<>(Arrays.asList(new String[]{strings[52], strings[51], strings[53]}));
        // Guarded because a Handler cannot be built on a null looper.
        mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        debuggable = null;
        cpuAbi = null;
    }

    // Reverses the XOR encoding of the string table, cycling through a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Reads the id under table key 14. When that is absent, it registers a LoadIdAction that holds
     * the same reference and returns whatever the reference holds once register returns, which is
     * null unless the action has filled it by then. configContext is not used.
     */
    public static String getStoredId(Context context, ConfigContext configContext) {
        Context applicationContext = context.getApplicationContext();
        final AtomicReference atomicReference = new AtomicReference(null);
        atomicReference.set(PrefsStore.getInstance().getString(applicationContext, strings[14], null));
        if (atomicReference.get() == null) {
            PrefsStore.getInstance().register(applicationContext, new LoadIdAction(atomicReference));
        }
        return (String) atomicReference.get();
    }

    /**
     * The first call of this method or of wasVersionUpdated runs loadLaunchState, which sets both
     * flags, so later calls of either method read the cache.
     */
    public static boolean isFirstLaunch(Context context, ConfigContext configContext) {
        try {
            if (firstLaunch == null) {
                loadLaunchState(context, configContext);
            }
            return firstLaunch.booleanValue();
        } catch (ClassCastException e) {
            throw e;
        }
    }

    public static boolean wasVersionUpdated(Context context, ConfigContext configContext) {
        try {
            if (versionUpdated == null) {
                loadLaunchState(context, configContext);
            }
            return versionUpdated.booleanValue();
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * Compares the stored text under table key 18 with the current "versionName versionCode". For
     * example, with versionName 2.1 and versionCode 7 the text is "2.1 7", and a stored "2.0 6"
     * gives firstLaunch false and versionUpdated true. On a missing or changed value, the current
     * text is written under table key 16.
     */
    private static void loadLaunchState(Context context, ConfigContext configContext) {
        PackageInfo packageInfo;
        // These false values remain if the package lookup fails, so a failed lookup counts as
        // neither a first launch nor an update. Because the fields are no longer null, it is not
        // retried.
        firstLaunch = false;
        versionUpdated = false;
        String str = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            str = packageInfo.versionName + " " + packageInfo.versionCode;
            String string = PrefsStore.getInstance().getString(context, strings[18], null);
            // First launch means nothing is stored yet; an absent value also marks the version as
            // updated below.
            firstLaunch = Boolean.valueOf(string == null);
            if (string == null || !str.equals(string)) {
                versionUpdated = Boolean.valueOf(true);
                PrefsStore.getInstance().setString(context, strings[16], str);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorThrowable(tag, strings[17], e);
        }
    }

    /**
     * Returns the id under table key 6, or null when none is stored.
     */
    public static String getStoredId(Context context) {
        try {
            return PrefsStore.getInstance().getString(context, strings[6], null);
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * The write is handed to PrefsStore as a StoreIdAction, so when it happens depends on
     * PrefsStore.
     */
    public static void storeId(Context context, String str) {
        PrefsStore.getInstance().register(context, new StoreIdAction(str));
    }

    public static boolean isMainThread() {
        try {
            // True only when the calling thread's looper is the main looper; a thread with no
            // looper gets false.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                return true;
            }
            return false;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * False when no activity can be found for the context; otherwise the window focus of that
     * activity.
     */
    public static boolean isActivityFocused(Context context) {
        Activity findActivity = findActivity(context);
        try {
            try {
                if (findActivity != null) {
                    return findActivity.hasWindowFocus();
                }
                return false;
            } catch (ClassCastException e) {
                throw e;
            }
        } catch (ClassCastException e2) {
            throw e2;
        }
    }

    /**
     * Tries the context itself, then one level of ContextWrapper base; a wrapper nested in another
     * wrapper falls through to the reflective search below.
     */
    public static Activity findActivity(Context context) {
        int i = Apptimize.controlFlag;
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        // The reflective search runs only when the guard is acquired, and the finally releases the
        // guard on every exit, including the returns inside the try; without the guard the method
        // returns null.
        if (ReflectionGuard.acquire()) {
            // Otherwise look through the records held by a framework object and
            // return the activity of the first record whose flag field is false.
            try {
                Class<?> targetClass = Class.forName(strings[29]);
                // Invoked with a null receiver, so the named method has to be static; its result
                // is the instance whose map field is read.
                Object instance = targetClass.getMethod(strings[33]).invoke(null);
                Field mapField = targetClass.getDeclaredField(strings[30]);
                mapField.setAccessible(true);
                Object map = mapField.get(instance);
                // No map means there is no record to inspect.
                if (map == null) {
                    return null;
                }
                Iterator iterator = ((Map) map).values().iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Object record = iterator.next();
                    Class<?> recordClass = record.getClass();
                    Field flagField = recordClass.getDeclaredField(strings[26]);
                    flagField.setAccessible(true);
                    // The first record whose flag field is false supplies the activity, so when
                    // several records qualify, the map's iteration order decides which one is
                    // returned.
                    if (!flagField.getBoolean(record)) {
                        Field activityField = recordClass.getDeclaredField(strings[35]);
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(record);
                    }
                } while (i == 0);
                // Reached when the map is empty or every record has its flag set.
                return null;
            } catch (ClassNotFoundException e) {
                // This handler has no return of its own: control leaves the try, the guard is
                // released, and the final return null is reached.
                Logger.debugThrowable(tag, strings[34], e);
            } catch (IllegalAccessException e) {
                Logger.debugThrowable(tag, strings[27], e);
                return null;
            } catch (InvocationTargetException e) {
                Logger.debugThrowable(tag, strings[28], e);
                return null;
            } catch (NoSuchFieldException e) {
                Logger.debugThrowable(tag, strings[24], e);
                return null;
            } catch (NoSuchMethodException e) {
                Logger.debugThrowable(tag, strings[23], e);
                return null;
            } catch (ClassCastException e) {
                Logger.debugThrowable(tag, strings[32], e);
                return null;
            } catch (NullPointerException e) {
                Logger.debugThrowable(tag, strings[31], e);
                return null;
            } catch (Exception e) {
                // Any other failure of the reflective lookup is logged at debug level and gives
                // null, so these exceptions do not reach callers.
                Logger.debugThrowable(tag, strings[25], e);
                return null;
            } finally {
                ReflectionGuard.release();
            }
        }
        return null;
    }

    /**
     * The static synchronized method and the inner block lock the same class monitor, so the check
     * runs once per process unless it throws. The cached value is true for a debuggable build or
     * for an accepted signing certificate.
     */
    public static synchronized boolean isDebuggable(Context context, ConfigContext configContext) {
        boolean hasExpectedSignature;
        synchronized (DeviceUtils.class) {
            if (debuggable == null) {
                debuggable = Boolean.valueOf(hasExpectedSignature(context, configContext));
            }
            hasExpectedSignature = debuggable.booleanValue();
        }
        return hasExpectedSignature;
    }

    private static boolean hasExpectedSignature(Context context, ConfigContext configContext) {
        // Value 2 is ApplicationInfo.FLAG_DEBUGGABLE, so a debuggable build passes without any
        // certificate being read.
        if ((context.getApplicationInfo().flags & 2) != 0) {
            return true;
        }
        int i = Apptimize.controlFlag;
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES, which fills packageInfo.signatures.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
            try {
                // The factory type comes from table entry 1; if it is unavailable, a warning is
                // logged and the method returns false.
                CertificateFactory certificateFactory = CertificateFactory.getInstance(strings[1]);
                Signature[] signatureArr = packageInfo.signatures;
                X509Certificate x509Certificate = null;
                int length = signatureArr.length;
                int i2 = 0;
                while (i2 < length) {
                    try {
                        x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signatureArr[i2].toByteArray()));
                        // Accepts when the pieces produced by splitting the subject's
                        // distinguished name include every required part; the first accepted
                        // certificate ends the search with true.
                        if (new HashSet(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(requiredSignatureParts)) {
                            return true;
                        }
                        // A rejected certificate is sent as a SIGNING_CERTIFICATE diagnostic only
                        // when the package is flagged debuggable and a configContext was given.
                        if ((packageInfo.applicationInfo.flags & 2) != 0 && configContext != null) {
                            configContext.getEventDispatcher().dispatch(DiagnosticEventType.SIGNING_CERTIFICATE, new CertificateData(x509Certificate));
                        }
                    } catch (CertificateException e3) {
                        // A certificate that cannot be parsed is logged and skipped, and the loop
                        // moves on to the next signature.
                        Logger.warningThrowable(tag, strings[0], e3);
                    }
                    i2++;
                    if (i != 0) {
                        break;
                    }
                }
                // Reached when no certificate was accepted.
                return false;
            } catch (CertificateException e5) {
                Logger.warningAltTagThrowable(tag, strings[3], e5);
                return false;
            }
        } catch (PackageManager.NameNotFoundException e7) {
            Logger.warningAltTagThrowable(tag, strings[2], e7);
            return false;
        }
    }

    /**
     * The name set in the options wins; otherwise the result is Build.MODEL plus the first six
     * characters of str, so model X1 and str a1b2c3d4 give "X1 a1b2c3". A str shorter than six
     * characters makes substring throw.
     */
    public static String getDeviceName(ApptimizeOptions apptimizeOptions, String str) {
        if (apptimizeOptions.getDeviceName() != null) {
            return apptimizeOptions.getDeviceName();
        }
        return Build.MODEL + " " + str.substring(0, 6);
    }

    /**
     * Holds five entries: two fixed key-value pairs from the table, the OS release, the caller's
     * flag z and the app's version name, each under a table key.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean z) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put(strings[48], strings[44]);
        jSONObject.put(strings[49], strings[50]);
        jSONObject.put(strings[46], Build.VERSION.RELEASE);
        jSONObject.put(strings[45], z);
        jSONObject.put(strings[47], getVersionName(context));
        return jSONObject;
    }

    /**
     * Computed once and cached. Below API 21 it reads Build.CPU_ABI; from API 21 on, it reads the
     * first entry of Build.SUPPORTED_ABIS, which is the device's most preferred ABI. The method is
     * not synchronized, so concurrent first calls may both compute, but they store the same value.
     */
    public static String getCpuAbi() {
        try {
            if (cpuAbi != null) {
                return cpuAbi;
            }
            if (Build.VERSION.SDK_INT < 21) {
                cpuAbi = Build.CPU_ABI;
            } else {
                cpuAbi = Build.SUPPORTED_ABIS[0];
            }
            return cpuAbi;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * True when the ABI starts with the prefix at table entry 42, is not exactly entry 41, and is
     * not accepted by isArmV7.
     */
    public static boolean isX86Only() {
        String cpuAbi2 = getCpuAbi();
        try {
            if (cpuAbi2.startsWith(strings[42])) {
                if (cpuAbi2.equals(strings[41]) || isArmV7()) {
                    return false;
                }
                return true;
            }
            return false;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * Accepts an ABI that equals table entry 5 or starts with entry 4.
     */
    public static boolean isArmV7() {
        String cpuAbi2 = getCpuAbi();
        try {
            if (cpuAbi2.equals(strings[5]) || cpuAbi2.startsWith(strings[4])) {
                return true;
            }
            return false;
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * Tests the cached ABI's suffix against table entry 43.
     */
    public static boolean is64Bit() {
        return getCpuAbi().endsWith(strings[43]);
    }

    public static boolean isArm64() {
        return getCpuAbi().equals(strings[13]);
    }

    /**
     * On the main thread the clipboard is read directly. On any other thread, a ClipboardReader
     * thread reads into the shared reference and this thread waits for it with join before taking
     * the result.
     */
    private static ClipData readPrimaryClip(Context context) {
        ClipboardReader clipboardReader;
        if (isMainThread()) {
            try {
                // A missing clipboard service gives null and logs a warning.
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(strings[40]);
                if (clipboardManager == null) {
                    Logger.warningAltTag(tag, strings[39]);
                    return null;
                }
                return clipboardManager.getPrimaryClip();
            } catch (SecurityException unused) {
                Logger.warningAltTag(tag, strings[37]);
                return null;
            } catch (NullPointerException unused2) {
                return null;
            }
        }
        AtomicReference atomicReference = new AtomicReference(null);
        try {
            clipboardReader = new ClipboardReader(context, atomicReference);
            clipboardReader.start();
            // join has no timeout, so the caller blocks for as long as the reader thread runs.
            clipboardReader.join();
        } catch (InterruptedException unused3) {
            Logger.infoAltTag(tag, strings[38]);
            Thread.interrupted();
            return null;
        }
        return (ClipData) atomicReference.get();
    }

    /**
     * Returns the text of the first clip item as a plain String, or null when there is no clip,
     * the clip has no items, or the first item has no text.
     */
    public static String getClipboardText(Context context) {
        ClipData clipData = null;
        try {
            clipData = readPrimaryClip(context);
            if (clipData == null || clipData.getItemCount() == 0) {
                Logger.verboseAltTag(tag, strings[15]);
                return null;
            }
            try {
                CharSequence text = clipData.getItemAt(0).getText();
                if (text == null) {
                    return null;
                }
                return text.toString();
            } catch (ClassCastException e) {
                throw e;
            }
        } catch (ClassCastException e2) {
            throw e2;
        }
    }

    /**
     * Compares the app's default process name with the current one. A failed package lookup gives
     * false, and so does the empty name that getCurrentProcessName returns when it finds no match.
     */
    public static boolean isMainProcess(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException unused) {
            Logger.errorAltTag(tag, strings[22]);
            return false;
        }
    }

    /**
     * Flag 1 is PackageManager.GET_ACTIVITIES. Returns true as soon as one activity declares a
     * process other than the app's default; a failed package lookup also gives true.
     */
    public static boolean hasActivityInOtherProcess(Context context) {
        int i = Apptimize.controlFlag;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 1);
            ActivityInfo[] activityInfoArr = packageInfo.activities;
            int length = activityInfoArr.length;
            int i2 = 0;
            while (true) {
                if (i2 >= length) {
                    return false;
                }
                if (!activityInfoArr[i2].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                if (i != 0) {
                    return false;
                }
                i2++;
            }
        } catch (PackageManager.NameNotFoundException unused) {
            Logger.errorAltTag(tag, strings[36]);
            return true;
        }
    }

    /**
     * Finds the entry whose pid equals this process's pid; a null process list or no match logs a
     * warning and gives an empty string.
     */
    public static String getCurrentProcessName(Context context) {
        int i = Apptimize.controlFlag;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(strings[10])).getRunningAppProcesses();
        try {
            if (runningAppProcesses == null) {
                Logger.warningAltTag(tag, strings[11]);
                return "";
            }
            try {
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
                    if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                        return runningAppProcessInfo.processName;
                    }
                    if (i != 0) {
                        break;
                    }
                }
                Logger.warningAltTag(tag, strings[12]);
                return "";
            } catch (ClassCastException e) {
                throw e;
            }
        } catch (ClassCastException e2) {
            throw e2;
        }
    }

    /**
     * Flag 4 is PackageManager.GET_SERVICES. Returns the process of the service whose class name
     * equals str; a missing package, service list or match gives an empty string.
     */
    public static String getServiceProcessName(Context context, String str) {
        int i = Apptimize.controlFlag;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 4);
            if (packageInfo != null && packageInfo.services != null) {
                ServiceInfo[] serviceInfoArr = packageInfo.services;
                int length = serviceInfoArr.length;
                int i2 = 0;
                while (i2 < length) {
                    ServiceInfo serviceInfo = serviceInfoArr[i2];
                    if (serviceInfo.name != null && serviceInfo.name.equals(str)) {
                        return serviceInfo.processName;
                    }
                    if (i != 0) {
                        break;
                    }
                    i2++;
                }
            }
            Logger.warningAltTag(tag, strings[9] + str + strings[7]);
            return "";
        } catch (PackageManager.NameNotFoundException unused) {
            Logger.errorAltTag(tag, strings[8]);
            return "";
        }
    }

    /**
     * On a failed lookup, logs the error and returns the fallback text at table entry 19.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorThrowable(tag, strings[20], e);
            return strings[19];
        }
    }

    /**
     * Capitalizes the manufacturer's first letter only when it is lowercase, so manufacturer acme
     * and model X1 give "Acme X1"; a name that is already capitalized is kept as is.
     */
    public static String getDeviceModelName() {
        String str = Build.MANUFACTURER;
        if (Character.isLowerCase(str.charAt(0))) {
            str = Character.toUpperCase(str.charAt(0)) + str.substring(1);
        }
        return str + " " + Build.MODEL;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * True only for a non-null activity whose class carries the explicit-enable annotation;
     * isAnnotationPresent sees only annotations retained at runtime.
     */
    public static boolean isExplicitlyEnabled(Activity activity) {
        try {
            try {
                try {
                    return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
                } catch (ClassCastException e) {
                    throw e;
                }
            } catch (ClassCastException e2) {
                throw e2;
            }
        } catch (ClassCastException e3) {
            throw e3;
        }
    }

    /**
     * Wraps the task and posts it to the main looper; when no main handler exists, the task is
     * submitted to the shared executor instead.
     */
    public static void runOnMainThread(Task task) {
        TaskRunnable taskRunnable = new TaskRunnable(task);
        try {
            Handler handler = mainHandler;
            if (handler != null) {
                try {
                    handler.post(taskRunnable);
                    if (Apptimize.controlFlag == 0) {
                        return;
                    }
                } catch (ClassCastException e) {
                    throw e;
                }
            }
            ExecutorHolder.executor.submit(taskRunnable);
        } catch (ClassCastException e2) {
            throw e2;
        }
    }

    public static File getExternalFile() {
        // allowThreadDiskWrites returns the previous policy, which the finally restores, so the
        // relaxed StrictMode policy covers only this path lookup.
        StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            return new File(Environment.getExternalStorageDirectory(), strings[21]);
        } finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }

    /**
     * Uses the thread id, cut to an int, as the traffic tag. Ids from -256 to -1, a range
     * TrafficStats reserves for system use, are raised in steps of 100 until they leave that
     * range: -256 becomes -156, then -56, then 44.
     */
    public static void setThreadStatsTag() {
        int i = Apptimize.controlFlag;
        int id = (int) Thread.currentThread().getId();
        do {
            try {
                if (id < -256 || id > -1) {
                    break;
                }
                id += 100;
            } catch (ClassCastException e) {
                throw e;
            }
        } while (i == 0);
        TrafficStats.setThreadStatsTag(id);
    }

    /**
     * Puts str only between items, so one item gives just that item and an empty collection gives
     * an empty string.
     */
    public static String join(Collection<String> collection, String str) {
        int i = Apptimize.controlFlag;
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = collection.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(str);
            }
            if (i != 0) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Wraps the epoch value in an EpochDate.
     */
    public static Date toDate(Long l) {
        return new EpochDate(l);
    }
}
