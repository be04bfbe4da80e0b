/*
 * Records timed, nested events per thread into a trace file and writes free-form lines into a
 * debug file, both in the app's files directory. The log* entry points push a frame onto the
 * calling thread's ThreadState, and popCall closes the most recently pushed frame, writing one
 * line with its start offset and duration. Frames at depth maxDepth or more are written when
 * pushed, with no measured duration. Writes lock the target writer and schedule one delayed flush
 * on the main looper. Once a traced call throws, the static failed flag stops the log* and popCall
 * paths for good.
 */
package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceLogger {
    /**
     * Set together with singleton in getInstance; debugLog and infoLog do nothing while it is
     * still null.
     */
    public static TraceLogger instance = null;
    public static int depth = 0;
    
    static final String TAG = TraceLogger.class.getSimpleName();
    /**
     * Frames at indexes below this are kept in ThreadState.calls so popCall can time them; deeper
     * pushes are written at once.
     */
    static int maxDepth = 4;
    static int maxEntries = 50;
    // Method names that are never traced
    private static String ignoredNameFirst;
    private static String ignoredNameSecond;
    private static String ignoredNameThird;
    private static String ignoredNameFourth;
    // Labels written for each event type
    private static String objectTag;
    private static String methodTag;
    private static String endTag;
    private static String startTag;
    private static String callbackTag;
    /**
     * Caches callerLocation results per class; it is created only if tracing was enabled when the
     * class was loaded, and stays null otherwise.
     */
    private static final ConcurrentHashMap<Class<?>, String> classNames;
    private static final String[] encodedStrings;

    static {
        // Filled first, because the constructor and every write path index into this array.
        encodedStrings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
        // Method names equal to any of these four values are filtered out by isTraceable.
        ignoredNameFirst = Constants.ignoredMethodName;
        ignoredNameSecond = decode("");
        ignoredNameThird = decode("");
        ignoredNameFourth = decode("");
        methodTag = decode("");
        objectTag = decode("");
        endTag = decode("");
        startTag = decode("");
        callbackTag = decode("");
        // TraceConfig.enabled is read once here, so enabling it later never creates the cache.
        classNames = TraceConfig.enabled ? new ConcurrentHashMap<Class<?>, String>() : null;
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded) {
        // Each character is XORed with one of five fixed keys chosen by its index modulo 5, for
        // example index 7 takes the same key as index 2; because XOR undoes itself, the same
        // routine maps in both directions.
        char[] chars = encoded.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int key;
            switch (j % 5) {
            case 0:
                key = 68;
                break;
            case 1:
                key = 109;
                break;
            case 2:
                key = 6;
                break;
            case 3:
                key = 76;
                break;
            default:
                key = 61;
                break;
            }
            chars[j] = (char) (chars[j] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    private static TraceLogger singleton = null;
    /**
     * Set only by logException and never cleared in this class.
     */
    private static boolean failed = false;

    /**
     * One ThreadState per thread id, created on demand by currentState under this map's monitor.
     */
    private ThreadStateMap threadStates = new ThreadStateMap(this);
    private Map<Method, String> methodNames = new HashMap<Method, String>();
    /**
     * Holds 1L for traceable methods and 0L for ignored ones, so each Method's name is compared
     * only once.
     */
    private Map<Method, Long> methodFilterCache = new HashMap<Method, Long>();
    
    /**
     * Stays null unless tracing was requested at construction and the file opened; writeEvent and
     * logException check for null and lock on it.
     */
    OutputStreamWriter traceWriter = null;
    OutputStreamWriter debugWriter = null;
    /**
     * Prevents more than one FlushTask from being posted while it is true.
     */
    boolean flushScheduled = false;
    
    /**
     * Bound to the main looper, so flushes run on the main thread whichever thread wrote the line.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * All timestamps written are microsecond offsets from this moment.
     */
    private long startTime = System.nanoTime();

    /**
     * The first call fixes whether tracing is on from TraceConfig.enabled; later calls return the
     * same object and ignore their context.
     */
    public static TraceLogger getInstance(Context appContext){
        if (singleton == null) {
            singleton = instance = new TraceLogger(appContext, TraceConfig.enabled);
        }
        return singleton;
    }

    private TraceLogger(Context appContext, boolean getTrace) {
        try {
            if (getTrace) {
                Logger.infoRemote(TAG, encodedStrings[7] + appContext.getFilesDir().getAbsolutePath());
                File traceFile = new File(appContext.getFilesDir().getAbsolutePath(), encodedStrings[5]);
                // Deleting first and then opening in append mode gives each instance an empty
                // trace file.
                traceFile.delete();
                this.traceWriter = new OutputStreamWriter(new FileOutputStream(traceFile, true), encodedStrings[10]);
                System.out.println(encodedStrings[9] + traceWriter + encodedStrings[4] + traceFile);
            }
            Logger.infoAltTag(TAG, encodedStrings[14] + appContext.getFilesDir().getAbsolutePath() + "" + encodedStrings[3]);
            
            // The debug file is opened whether or not tracing is on, so debugLog works even with
            // tracing disabled.
            File debugFile = new File(appContext.getFilesDir().getAbsolutePath(), encodedStrings[12]);
            debugFile.delete();
            this.debugWriter = new OutputStreamWriter(new FileOutputStream(debugFile, true), encodedStrings[8]);
            System.out.println(encodedStrings[13] + debugWriter + encodedStrings[6] + debugFile);
            
        }
        catch (Exception e){
            Logger.infoRemoteThrowable(TAG, encodedStrings[11], e);
        }
    }

    public void logMethodCall(Method visitedMethod, int x) {
        try {
            // Cheap static checks come first; a null method is dropped before isTraceable would
            // dereference it.
            if (!TraceConfig.enabled) return;
            if (failed) return;
            if (visitedMethod == null) return;
            if (!isTraceable(visitedMethod)) return;
            recordEvent(EventType.METHOD_CALL, describeMethod(visitedMethod));
        }
        catch (Exception e){
            logException(e);
        }
    }
    
    /**
     * logEvent, logEnd, logStart and logCallback differ only in the EventType pushed, which later
     * picks the tag writeEvent prints.
     */
    public void logEvent(Object bodyObj) {
        try {
            if (!TraceConfig.enabled) return;
            if (failed) return;
            recordEvent(EventType.EVENT, describeObject(bodyObj));
        }
        catch (Exception e){
            logException(e);
        }
    }

    public void logEnd(Object bodyObj){
        try {
            if (!TraceConfig.enabled) return;
            if (failed) return;
            recordEvent(EventType.END, describeObject(bodyObj));
        }
        catch (Exception e){
            logException(e);
        }
    }

    public void logStart(Object bodyObj){
        try {
            if (!TraceConfig.enabled) return;
            if (failed) return;
            recordEvent(EventType.START, describeObject(bodyObj));
        }
        catch (Exception e){
            logException(e);
        }
    }

    public void logCallback(ActivityCallback bodyObj){
        try {
            if (!TraceConfig.enabled) return;
            if (failed) return;
            recordEvent(EventType.CALLBACK, describeObject(bodyObj));
        }
        catch (Exception e){
            logException(e);
        }
    }
    
    /**
     * Writes a line to the debug file and to the log.
     */
    public static void debugLog(String message){
        if (instance != null) {
            instance.writeLine(message, true);
        }
    }
    
    /**
     * Writes a line to the trace file.
     */
    public static void infoLog(String message){
        if (instance != null){
            instance.writeLine(message, false);
        }
    }
    
    /**
     * Picks the debug or trace writer; with no writer the message is discarded.
     */
    private void writeLine(String message, boolean debug) {
        OutputStreamWriter out = debug ? debugWriter : traceWriter;
        if (out != null) {
            // Looked up before locking so the prefix carries the caller's thread name, id and
            // current nesting depth.
            ThreadState callerState = currentState();
            synchronized (out) {
                try {
                    // The elapsed time is in microseconds, e.g. 2,500,000 ns after startTime
                    // prints 2500.
                    String line = callerState.threadName + "" + callerState.threadId + "" + callerState.depth + ' ' + ((System.nanoTime() - startTime) / 1000) + encodedStrings[16] + message;
                    out.write(line + '\n');
                    if (debug) {
                        // Debug lines are also sent to the verbose log.
                        Logger.verboseAltTag(TAG, encodedStrings[15] + line);
                    }
                    scheduleFlush();
                } catch (Exception e) {
                    Logger.errorAltTagThrowable(TAG, encodedStrings[17], e);
                }
            }
        }
    }

    private void recordEvent(EventType type, String label){
        ThreadState callerState = currentState();
        // Inside a skipped region nested events only deepen it, and popCall's matching decrement
        // unwinds it, so nothing is recorded.
        if (callerState.skipDepth > 0) {
            callerState.skipDepth++;
            return;
        }
        pushCall(callerState, type, label, System.nanoTime());
    }

    public void popCall(){
        try {
            if (!TraceConfig.enabled) return;
            if (failed) return;
            ThreadState callerState = currentState();
            if (callerState.skipDepth > 0) {
                callerState.skipDepth--;
                return;
            }
            // A pop with no open frame is ignored, keeping depth from going negative.
            if (callerState.depth <= 0) {
                return;
            }
            int depth = --callerState.depth;
            // Frames at or past maxDepth were already written by pushCall, so only the depth
            // drops; with maxDepth 4, popping from depth 5 leaves 4 and writes nothing.
            if (depth >= maxDepth) {
                return;
            }
            // Duration is measured now against the start time saved when the frame was pushed.
            long t1 = callerState.calls[depth].startTime;
            long duration = System.nanoTime() - callerState.calls[depth].startTime;
            writeEvent(callerState.threadName, callerState.threadId, callerState.calls[depth].type, callerState.calls[depth].label, depth, t1, duration);
        }
        catch (Exception e){
            logException(e);
        }
    }

    private void pushCall(ThreadState callerState, EventType type, String label, long startTime){
        int depth = callerState.depth;
        if (depth < maxDepth) {
            // CallRecord objects are allocated lazily and then reused by later pushes at the same
            // depth.
            if (callerState.calls[depth] == null) {
                callerState.calls[depth] = new CallRecord(this);
            }
            callerState.calls[depth].type = type;
            callerState.calls[depth].label = label;
            callerState.calls[depth].startTime = startTime;
        }
        else {
            // A duration of -1 marks an untimed frame; writeEvent divides it by 1000, which
            // truncates to 0.
            writeEvent(callerState.threadName, callerState.threadId, type, label, depth, System.nanoTime(), -1);
        }
        // Depth rises in both branches, so popCall's decrement stays balanced even for frames that
        // were never stored.
        callerState.depth++;
    }

    private ThreadState currentState(){
        Long threadId = Thread.currentThread().getId();
        ThreadState state;
        // Only the lookup and insertion are locked; each state returned is then used by its own
        // thread.
        synchronized (threadStates){
            state = threadStates.get(threadId);
            if (state == null) {
                state = new ThreadState(this, threadId, Thread.currentThread().getName());
                threadStates.put(threadId, state);
            }
        }
        return state;
    }
    
    /**
     * Caches the result of Method.toString().
     */
    private String describeMethod(Method visitedMethod){
        // Caches Method.toString() per Method under the map's lock, so a repeated method reuses
        // one string.
        String str = null;
        synchronized (methodNames){
            str = methodNames.get(visitedMethod);
            if (str == null) {
                str = visitedMethod.toString();
                methodNames.put(visitedMethod, str);
            }
        }
        return str;
    }

    private String describeObject(Object bodyObj){
        // This default is kept when the object has no special describe() or anything below throws.
        String str = encodedStrings[26];
        try {
            if (bodyObj instanceof Task) {
                str = ((Task) bodyObj).describe();
            }
            else if (bodyObj instanceof AsyncProvider) {
                str = ((AsyncProvider) bodyObj).describe();
            }
            else if (bodyObj instanceof ActivityCallback) {
                str = ((ActivityCallback) bodyObj).describe();
            }
            else {
                // Other objects are labelled with the reflected signature of a public method
                // looked up by name.
                str = bodyObj.getClass().getMethod(encodedStrings[25]).toString();
            }
        }
        catch (Exception ex){
            // Not important.
        }
        return str;
    }

    /**
     * Return whether we are currently interested in tracing this method
     */
    private boolean isTraceable(Method visitedMethod) {
        Long traceable = null;
        synchronized (methodFilterCache) {
            traceable = methodFilterCache.get(visitedMethod);
            if (traceable == null) {
                String visitedName = visitedMethod.getName();
                // The name is compared against all four ignored names, and the outcome is cached
                // as 1L or 0L.
                traceable = (!FileIO.equal(ignoredNameFirst, visitedName) 
                  && !FileIO.equal(ignoredNameSecond, visitedName) 
                  && !FileIO.equal(ignoredNameThird, visitedName)
                  && !FileIO.equal(ignoredNameFourth, visitedName)) ? 1L : 0L;
                methodFilterCache.put(visitedMethod, traceable);
            }
        }
        return (traceable == 1);
    }
    
    private void writeEvent(String threadName, long threadId, EventType type, String label, int depth, long t1, long duration) {
        if (traceWriter == null) { return; }
        synchronized (traceWriter) {
            try {
                // Each EventType selects its tag, and any other type falls back to a generic
                // label.
                String tag = type == EventType.METHOD_CALL ? methodTag :
                    type == EventType.EVENT ? objectTag :
                    type == EventType.END ? endTag :
                    type == EventType.START ? startTag :
                    type == EventType.CALLBACK ? callbackTag :
                        encodedStrings[23];
                // Writes thread name, id, depth, start offset in microseconds, duration in
                // microseconds, tag and label on one line.
                traceWriter.write(threadName + "" + threadId + "" + depth + ' ' + ((t1 - startTime) / 1000) + encodedStrings[24] + (duration / 1000) + encodedStrings[21] + tag + ' ' + label + '\n');
                scheduleFlush();
            }
            catch (Exception e){
                Logger.errorAltTagThrowable(TAG, encodedStrings[22], e);
            }
        }
    }
    
    /**
     * Posts one FlushTask five seconds out; while flushScheduled stays true, further writes post
     * nothing more.
     */
    private void scheduleFlush() {
        if (flushScheduled) { return; }
        handler.postDelayed(new FlushTask(this), 5000);
        flushScheduled = true;
    }
    
    // Disables further tracing and reports the exception
    private void logException(Exception e){
        // Set first so tracing stays off even if writing the report below throws.
        failed = true;
        try {
            if (traceWriter != null){
                synchronized (traceWriter) {
                    try{
                        // The message and full stack trace go to the trace file and are flushed at
                        // once rather than waiting for the scheduled flush.
                        traceWriter.write(encodedStrings[2] + e.getMessage() + ' ' + Logger.stackTraceString(e) + '\n');
                        traceWriter.flush();
                    }
                    catch (Exception ex2){
                        Logger.errorAltTagThrowable(TAG, encodedStrings[1], ex2);
                    }
                }
            }
            // Also reported to the error log, whether or not a trace file exists.
            Logger.errorAltTagThrowable(TAG, encodedStrings[0], e);
        }
        catch (Exception ex){
            // Ignored.
        }
    }

    /**
     * Describes where an object of the given class was created, based on the
     * current stack trace. The result is cached per class.
     */
    public static String callerLocation(Object obj){
        // When tracing was disabled at class load, this returns an empty result without walking
        // the stack.
        if (classNames == null) {
            return "";
        }
        String location = classNames.get(obj.getClass());
        if (location != null) {
            return location;
        }
        try {
            // Kept and cached when no frame matches the marker file name below.
            location = encodedStrings[18];
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                // Only the first frame from the marker source file counts; the frame two deeper is
                // taken as the creation site.
                if (stack[i].getFileName().equals(encodedStrings[19])) {
                    // If the stack ends before that frame, the default location is kept.
                    if (i + 2 >= stack.length) {
                        break;
                    }
                    location = stack[i + 2].getFileName() + "" + stack[i + 2].getLineNumber();
                    String sourceFile = stack[i + 2].getFileName();
                    // Deeper frames from the same source file are searched for the first class
                    // that hasNumericSuffix rejects, and its method is prefixed to the location.
                    for (int j = i + 3; j < stack.length; j++) {
                        if (FileIO.equal(sourceFile, stack[j].getFileName())) {
                            String parentClass = stack[j].getClassName();
                            if (parentClass != null && !hasNumericSuffix(parentClass)) {
                                int extBoundary = parentClass.lastIndexOf("");
                                if (extBoundary != -1) {
                                    // Only the part after the last occurrence of the search string
                                    // is kept.
                                    parentClass = parentClass.substring(extBoundary + 1);
                                }
                                location = "" + parentClass + "" + stack[j].getMethodName() + "" + location;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // Results are cached per class, defaults included, so later objects of that class skip
            // the stack walk.
            classNames.put(obj.getClass(), location);
            return location;
        }
        catch (Exception e){
            // This fallback is not cached, so the next call for the class tries the walk again.
            return encodedStrings[20];
        }
    }
    
    /**
     * Returns true at the first occurrence of the search string followed by a digit, and false
     * when no occurrence remains or one sits at the last character.
     */
    private static boolean hasNumericSuffix(String str) {
        int i = 0;
        while (i < str.length()) {
            int boundary = str.indexOf("", i);
            if (boundary < 0 || boundary == str.length() - 1) {
                return false;
            } else if (str.charAt(boundary + 1) >= '0' && str.charAt(boundary + 1) <= '9') {
                return true;
            }
            i = boundary + 1;
        }
        return false;
    }
}
