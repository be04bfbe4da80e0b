/*
 * Central client object that runs A/B-test code and serves variable and attribute values, backed
 * by an ExperimentManager store and an optional RemoteMessenger for syncing. A static initializer
 * builds a 74-entry string table and the whitelist and value maps from char arrays passed through
 * toXorChars and decodeChars; the rest of the class reads them by index. Tests run through runTest
 * or runTestByName into invokeTestMethod. That method reflects on the test object, falls back to
 * the test's baseline() when the code cannot be run, and returns any RuntimeException instead of
 * throwing it. The static Properties helpers validate and read configuration. start() must be
 * called after construction to open storage and set up file state.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Class representing the SDK. Serves as parent container for the various objects we use
 */
public class ApptimizeClient
{
    private static final String LOG_TAG = ApptimizeClient.class.getSimpleName();

    /**
     * Assigned once in the static block but public and not final, so other code can overwrite it.
     */
    public static String sdkName;

    /**
     * Whitelist of property names; validateProperties rejects any property whose name is not in
     * this unmodifiable set.
     */
    static final Set<String> validKeys;

    /**
     * Unmodifiable maps from a property's raw value to the value the SDK uses, read through
     * lookupMappedValue by getSource, getEnvironment and getRolloutMode; a raw value missing from
     * its map throws InvalidPropertyException.
     */
    static final Map<String,String> sourceMap;
    static final Map<String,String> environmentMap;
    static final Map<String,String> rolloutModeMap;

    private final RemoteMessenger syncManager;
    private final ExperimentManager dataStore;

    /**
     * the Apptimize config
     */
    private final ConfigContext config;

    private final Context context;

    /**
     * The app key
     */
    private final String appKey;

    /**
     * Both executors are only touched by initExecutors, which opens their storage when start()
     * runs.
     */
    private final StorageFactory ioExecutor;
    private final StorageFactory backgroundExecutor;

    /**
     * The options for advanced customization
     */
    private final ApptimizeOptions options;

    /**
     * The configuration properties
     */
    private final Properties properties;

    /**
     * Only stored and returned by isEnabled; nothing in this class branches on it.
     */
    private final boolean enabled;

    /**
     * Decoded string table
     */
    private static final String[] STRINGS;

    static {
        // Fixed at 74 slots, so every STRINGS[n] read elsewhere must use 0 to 73; filling fewer
        // entries would leave nulls that turn into "null" in log messages or NPEs in replace().
        String[] decoded = new String[74];
        decoded[0] = decodeChars(toXorChars(""));
        decoded[1] = decodeChars(toXorChars(""));
        decoded[2] = decodeChars(toXorChars(""));
        decoded[3] = decodeChars(toXorChars(""));
        decoded[4] = decodeChars(toXorChars(""));
        decoded[5] = decodeChars(toXorChars(""));
        decoded[6] = decodeChars(toXorChars(""));
        decoded[7] = decodeChars(toXorChars(""));
        decoded[8] = decodeChars(toXorChars(""));
        decoded[9] = decodeChars(toXorChars(""));
        decoded[10] = decodeChars(toXorChars(""));
        decoded[11] = decodeChars(toXorChars(""));
        decoded[12] = decodeChars(toXorChars(""));
        decoded[13] = decodeChars(toXorChars(""));
        decoded[14] = decodeChars(toXorChars(""));
        decoded[15] = decodeChars(toXorChars(""));
        decoded[16] = decodeChars(toXorChars(""));
        decoded[17] = decodeChars(toXorChars(""));
        decoded[18] = decodeChars(toXorChars(""));
        decoded[19] = decodeChars(toXorChars(""));
        decoded[20] = decodeChars(toXorChars(""));
        decoded[21] = decodeChars(toXorChars(""));
        decoded[22] = decodeChars(toXorChars(""));
        decoded[23] = decodeChars(toXorChars(""));
        decoded[24] = decodeChars(toXorChars(""));
        decoded[25] = decodeChars(toXorChars(""));
        decoded[26] = decodeChars(toXorChars(""));
        decoded[27] = decodeChars(toXorChars(""));
        decoded[28] = decodeChars(toXorChars(""));
        decoded[29] = decodeChars(toXorChars(""));
        decoded[30] = decodeChars(toXorChars(""));
        decoded[31] = decodeChars(toXorChars(""));
        decoded[32] = decodeChars(toXorChars(""));
        decoded[33] = decodeChars(toXorChars(""));
        decoded[34] = decodeChars(toXorChars(""));
        decoded[35] = decodeChars(toXorChars(""));
        decoded[36] = decodeChars(toXorChars(""));
        decoded[37] = decodeChars(toXorChars(""));
        decoded[38] = decodeChars(toXorChars(""));
        decoded[39] = decodeChars(toXorChars(""));
        decoded[40] = decodeChars(toXorChars(""));
        decoded[41] = decodeChars(toXorChars(""));
        decoded[42] = decodeChars(toXorChars(""));
        decoded[43] = decodeChars(toXorChars(""));
        decoded[44] = decodeChars(toXorChars(""));
        decoded[45] = decodeChars(toXorChars(""));
        decoded[46] = decodeChars(toXorChars(""));
        decoded[47] = decodeChars(toXorChars(""));
        decoded[48] = decodeChars(toXorChars(""));
        decoded[49] = decodeChars(toXorChars(""));
        decoded[50] = decodeChars(toXorChars(""));
        decoded[51] = decodeChars(toXorChars(""));
        decoded[52] = decodeChars(toXorChars(""));
        decoded[53] = decodeChars(toXorChars(""));
        decoded[54] = decodeChars(toXorChars(""));
        decoded[55] = decodeChars(toXorChars(""));
        decoded[56] = decodeChars(toXorChars(""));
        decoded[57] = decodeChars(toXorChars(""));
        decoded[58] = decodeChars(toXorChars(""));
        decoded[59] = decodeChars(toXorChars(""));
        decoded[60] = decodeChars(toXorChars(""));
        decoded[61] = decodeChars(toXorChars(""));
        decoded[62] = decodeChars(toXorChars(""));
        decoded[63] = decodeChars(toXorChars(""));
        decoded[64] = decodeChars(toXorChars(""));
        decoded[65] = decodeChars(toXorChars(""));
        decoded[66] = decodeChars(toXorChars(""));
        decoded[67] = decodeChars(toXorChars(""));
        decoded[68] = decodeChars(toXorChars(""));
        decoded[69] = decodeChars(toXorChars(""));
        decoded[70] = decodeChars(toXorChars(""));
        decoded[71] = decodeChars(toXorChars(""));
        decoded[72] = decodeChars(toXorChars(""));
        decoded[73] = decodeChars(toXorChars(""));
        // The table is published only after every slot is filled, and before the sets and maps
        // below are built.
        STRINGS = decoded;

        // Decoded the same way as every table entry; it just has no slot of its own.
        sdkName = decodeChars(toXorChars(""));

        // Ten names go into the whitelist; a duplicate decoded value would just collapse in the
        // HashSet.
        Set<String> keys = new HashSet<String>();
        keys.add(decodeChars(toXorChars("")));
        keys.add(decodeChars(toXorChars("")));
        keys.add(decodeChars(toXorChars("")));
        keys.add(decodeChars(toXorChars("")));
        keys.add(decodeChars(toXorChars("")));
        keys.add(decodeChars(toXorChars("")));
        keys.add(decodeChars(toXorChars("")));
        keys.add(decodeChars(toXorChars("")));
        keys.add(decodeChars(toXorChars("")));
        keys.add(decodeChars(toXorChars("")));
        validKeys = Collections.unmodifiableSet(keys);

        // Each map holds two raw-to-mapped pairs; wrapping in unmodifiableMap keeps the shared
        // static lookups read-only after class init.
        Map<String,String> source = new HashMap<String, String>();
        source.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        source.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        sourceMap = Collections.unmodifiableMap(source);
        Map<String,String> environment = new HashMap<String, String>();
        environment.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        environment.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        environmentMap = Collections.unmodifiableMap(environment);
        Map<String,String> rolloutMode = new HashMap<String, String>();
        rolloutMode.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        rolloutMode.put(decodeChars(toXorChars("")), decodeChars(toXorChars("")));
        rolloutModeMap = Collections.unmodifiableMap(rolloutMode);
    }

    /**
     * Main constructor
     * @param dataStore The synchronized data store, that manages all experiment data
     * @param syncManager  The provider for remote syncing and tracking
     * @param config The configuration
     * @param context The context from where Apptimize is loaded
     * @param options The options for the initialization
     */
    public ApptimizeClient(
        ExperimentManager dataStore, 
        RemoteMessenger syncManager, 
        ConfigContext config, 
        Context context, 
        String appKey, 
        StorageFactory ioExecutor, 
        StorageFactory backgroundExecutor, 
        ApptimizeOptions options, 
        Properties props, 
        boolean enabled) 
    {
        // ConfigContext.flag is read once into a local, and when set each construction inverts
        // FlagState.flag, so two clients built with the flag on leave it back where it started.
        boolean flag = ConfigContext.flag;
        this.dataStore = dataStore;
        this.syncManager = syncManager;
        this.config = config;
        this.context = context;
        this.appKey = appKey;
        this.ioExecutor = ioExecutor;
        this.backgroundExecutor = backgroundExecutor;

        this.options = options;
        this.properties = props;
        this.enabled = enabled;
        if (flag) {
            FlagState.flag = !FlagState.flag;
        }
    }

    /**
     * Invokes a test, given a test object and some code
     * @param test Object to invoke
     * @param codeBlock Optional codeBlock to invoke
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test, CodeBlockEntry codeBlock, String experimentName, ExperimentManager dataStore)
    {
        boolean flag = ConfigContext.flag;
        // Used when no code block is given, so runTest with an unknown test name still looks for
        // this default method on the test object.
        String codeName = STRINGS[63];
        try
        {
            if(codeBlock!=null)
                codeName = codeBlock.getMethodName();

            Method m;
            try {
                // getMethod only finds public no-argument methods, inherited ones included; a
                // non-public method falls into the retry path.
                m = test.getClass().getMethod(codeName);
            } catch (NoSuchMethodException nsme) {
                // Retry with an alternative form of the method name
                m = null;
                // Only one replacement is tried, chosen by which marker the name contains; if
                // neither matches, rawName stays null and no second lookup happens.
                String rawName = null;
                String notObscuredName = codeName;
                if (codeName.contains(STRINGS[67])) {
                    rawName = codeName.replace(STRINGS[41], STRINGS[64]);
                }
                else if (codeName.contains(STRINGS[57]))
                {
                    rawName = codeName.replace(STRINGS[44], STRINGS[48]);
                    notObscuredName = rawName;
                }
                if (rawName!=null)
                {
                    try {
                        m = test.getClass().getMethod(rawName);
                        codeName = rawName;
                    } catch (NoSuchMethodException nsme2) {
                        m  = null;
                    }
                }
                // Without a method to call, the test's baseline() runs so the app still gets its
                // default behaviour, and null tells the caller there is nothing to rethrow.
                if (m == null) {
                    Logger.errorAltTag(LOG_TAG, STRINGS[61] + notObscuredName + STRINGS[72] + experimentName + STRINGS[66]);
                    codeName = STRINGS[71];
                    test.baseline();
                    return null;
                }
            }
            if(codeBlock != null)
                Logger.infoAltTag(LOG_TAG, STRINGS[50] + experimentName + STRINGS[43] + codeName + STRINGS[59]);

            //Make sure the method throws only RuntimeException
            Class<?>[] exceptionTypes = m.getExceptionTypes();
            // Any declared checked exception (or Error, which is not a RuntimeException subclass)
            // disqualifies the method, because m.invoke could surface it only wrapped; for example
            // a method declaring IOException falls back to baseline().
            for(int index = 0; index < exceptionTypes.length; index++)
            {
                if(!RuntimeException.class.isAssignableFrom(exceptionTypes[index]))
                {
                    Logger.errorAltTag(LOG_TAG, STRINGS[54] + codeName + STRINGS[45] + experimentName + STRINGS[42]);
                    codeName = STRINGS[62];
                    test.baseline();
                    return null;
                }
                // When ConfigContext.flag is set only the first declared exception type is
                // checked.
                if(flag)
                    break;
            }

            //Add to debug stats that the code was run
            if(codeBlock!=null && dataStore!=null)
                dataStore.trackUsage(DebugFlags.makeTag(STRINGS[56], null, experimentName));

            // Usage has already been recorded above before this point, so a call that then fails
            // by reflection is still counted.
            try {
                // Lets invoke reach a public method declared in a non-public class, which
                // getMethod can return but invoke would otherwise reject.
                m.setAccessible(true);
                m.invoke(test);
                return null;
            } catch (IllegalAccessException iae) {
                Logger.errorAltTagThrowable(LOG_TAG, STRINGS[53] + codeName + STRINGS[49] + experimentName + STRINGS[47], iae);
                codeName = STRINGS[60];
                test.baseline();
                return null;
            } catch (InvocationTargetException ite) {
                // A RuntimeException thrown by the test code itself is handed back unwrapped and
                // baseline() is not run, so the caller decides whether to rethrow.
                if(ite.getCause() instanceof RuntimeException)
                {
                    Logger.errorAltTagThrowable(LOG_TAG, STRINGS[70] + codeName + STRINGS[65] + experimentName + STRINGS[55], ite);
                    return (RuntimeException)ite.getCause();
                }
                // Any other cause, such as an Error, gets the same baseline fallback as a method
                // that could not be found.
                Logger.errorAltTagThrowable(LOG_TAG, STRINGS[52] + codeName + STRINGS[46] + experimentName + STRINGS[58], ite);
                test.baseline();
                return null;
            }
        } catch(RuntimeException re) {
            // Also catches a RuntimeException thrown by test.baseline() in the fallback paths
            // above, so this method never throws a RuntimeException, only returns one.
            Logger.errorAltTagThrowable(LOG_TAG, STRINGS[51] + codeName + STRINGS[68] + experimentName + STRINGS[69], re);
            return re;
        }
    }

    /**
     * Run the test code for a ExperimentHandle object
     * @param name The ExperimentHandle name corresponding to some code
     * @param test The test code if one was provided
     */
    public RuntimeException runTest(final java.lang.String name, final ApptimizeTest test) {
        // Stays null unless the store holds a CodeBlockEntry under the test's tag; a null here
        // makes invokeTestMethod use its default method name.
        CodeBlockEntry codeBlock = null;
        try {
            // Built the same way as codeBlockTag, so configs and lookups agree on the key.
            final String tag = DebugFlags.makeTag(STRINGS[38], null, name);
            final VariantEntry experimentWrapper = dataStore.findEntry(tag);
            // A missing entry is normal before config arrives, so it is logged only at debug
            // level, plus info when ConfigContext.flag is set.
            if(experimentWrapper==null) {
                Logger.debugAltTag(LOG_TAG, STRINGS[37]+name+STRINGS[35]);
                if(ConfigContext.flag) {
                    Logger.infoAltTag(LOG_TAG, STRINGS[36]+name+STRINGS[40]);
                }
            } else if(experimentWrapper instanceof CodeBlockEntry) {
                codeBlock =(CodeBlockEntry)experimentWrapper;
            } else {
                Logger.infoAltTag(LOG_TAG, STRINGS[36]+name+STRINGS[40]);
            }
        } catch(Exception e) {
            // If the lookup itself fails, no reflection is attempted: baseline() runs, and a
            // RuntimeException from it is returned rather than thrown.
            Logger.warningThrowable(LOG_TAG, STRINGS[39], e);
            try {
                test.baseline();
            } catch(RuntimeException re) {
                return re;
            }
            return null;
        }
        // Returns null when handled, or a RuntimeException the caller should rethrow.
        return invokeTestMethod(test, codeBlock, name, dataStore);
    }

    /**
     * @return the tag under which a config gives the code block of the test
     */
    static String codeBlockTag(String testName) {
        // Must stay identical to the tag built in runTest, or code blocks stored under this tag
        // would never be found.
        return DebugFlags.makeTag(STRINGS[38], null, testName);
    }

    /**
     * Synchronized data store which handles the various states, manages the data store and related,
     * otherwise intricate information related to processing the experiments and similar states
     * @return returns a synchronized data store manager
     */
    public ExperimentManager getDataStore(){ return(dataStore); }

    /**
     * @return the provider for remote syncing and tracking
     */
    public RemoteMessenger getSyncManager(){ return(syncManager); }

    /**
     * Goes through the config on each call, so it yields whatever RuntimeConfig the ConfigContext
     * currently holds.
     */
    public RuntimeConfig getConfig(){ return(config.getRuntimeConfig()); }

    /**
     * Sets the user id
     * @param userId The user id we assign a user identity to for data tracking
     */
    public void setUserId(String userId)
    {
        // Pure delegation; persistence and validation of the id are left to the store.
        dataStore.setUserId(userId);
    }

    /**
     * Sets the numberAttribute attribute
     * @param name The attribute name (does not have to be created in advance)
     * @param value The numeric value
     */
    public void setNumberAttribute(String name, double value)
    {
        dataStore.setNumberAttribute(name, value);
    }

    /**
     * Track a number metric relative to an event
     */
    public void trackNumber(String event, double value)
    {
        dataStore.trackNumber(event, value);
    }

    /**
     * Track a metric event
     */
    public void trackEvent(String event, Feature value, Map<String, Object> properties)
    {
        // The store gets its own copy, so later changes by the caller to their map do not alter
        // the tracked event; a null map throws NullPointerException here.
        Map<String, Object> clonedProperties = new HashMap<String, Object>(properties);
        dataStore.trackEvent(event, value, clonedProperties);
    }

    /**
     * The Apptimize variable value
     */
    public <T> T getVariableValue(ApptimizeVar<T> variable)
    {
        // Every early return below yields this default, so a missing, mistyped or wrongly scoped
        // entry never breaks the caller.
        Object ret = VarAccessor.getDefaultValue(variable);
        String varTag = VarAccessor.getTag(variable);

        // The variable's tag is its key in the store, the same lookup runTest uses for code
        // blocks.
        VariantEntry codeblock = dataStore.findEntry(varTag);
        if(codeblock==null)
        {
            Logger.debugAltTag(LOG_TAG, STRINGS[28]+ DebugFlags.displayName(varTag)+STRINGS[27]);
            return((T) ret);
        }

        // A type mismatch is both logged and reported as VARIABLE_MISMATCH, so it shows up in
        // diagnostics as well as the log.
        if(!codeblock.getType().equals(VarAccessor.getType(variable)))
        {
            Logger.errorAltTag(LOG_TAG, STRINGS[22]+DebugFlags.displayName(varTag)+STRINGS[26]+codeblock.getType()+STRINGS[19]);
            config.getEventReporter().report(DiagnosticEventType.VARIABLE_MISMATCH);
            return((T) ret);
        }

        //If a scope is expected, the value has to come from that scope, otherwise use the default value
        String scope = VarAccessor.getScope(variable);
        // A variable without a scope accepts any entry; one with a scope needs a
        // ScopedVariantEntry whose scope is equal to it.
        if(scope!=null)
        {
            //check the scope
            if(!(codeblock instanceof ScopedVariantEntry)) {
                Logger.errorAltTag(LOG_TAG, STRINGS[24]+DebugFlags.displayName(varTag)+STRINGS[21]);
                config.getEventReporter().report(DiagnosticEventType.VARIABLE_MISMATCH);
                return((T) ret);
            }
            ScopedVariantEntry innerValue = (ScopedVariantEntry)codeblock;
            String innerScope = innerValue.getScope();
            // scope is non-null here, so equals is safe even if the entry's own scope is null,
            // which then counts as a mismatch.
            if(!scope.equals(innerScope)) {
                Logger.errorAltTag(LOG_TAG, STRINGS[23]+DebugFlags.displayName(varTag)+STRINGS[18]+innerScope+STRINGS[25]);
                config.getEventReporter().report(DiagnosticEventType.VARIABLE_MISMATCH);
                return((T) ret);
            }
        }

        // Usage is tracked only after all checks pass, so reads that fall back to the default
        // because of a mismatch are not counted.
        dataStore.trackUsage(varTag); // track usage

        Object value;
        // An entry marked as using the default still returns the variable's own default, unless
        // ConfigContext.flag is set, in which case the entry's stored value is returned instead.
        if (codeblock.usesDefaultValue())
        {
            value = ret;
            if (ConfigContext.flag)
            {
                value = codeblock.getValue();
            }
        }
        else
        {
            value = codeblock.getValue();
        }
        Logger.infoAltTag(LOG_TAG, STRINGS[29]+DebugFlags.displayName(varTag)+STRINGS[20]+value+"");

        return (T) value;
    }

    /**
     * Sets the attributes for this user in the configured default scope
     */
    public void setAttributes(Map<String,Object> attributes) {
        // Every attribute change below is written to the store first and then triggers a sync
        // request, when a messenger exists, so the server sees the new values.
        dataStore.setAttributes(attributes);
        RemoteMessenger messenger = getSyncManager();
        if(messenger!=null) {
            getSyncManager().requestSync();
        }
    }

    /**
     * Set a single attribute in the specified scope
     */
    public void setAttribute(AttributeScope scope, String attribute, Object value) {
        dataStore.setAttribute(scope, attribute, value);
        RemoteMessenger messenger = getSyncManager();
        if(messenger!=null) {
            getSyncManager().requestSync();
        }
    }

    /**
     *  Sets all the attributes in a scope
     */
    public void setScopedAttributes(AttributeScope scope, Map<String,Object> attributes) {
        dataStore.setScopedAttributes(scope, attributes);
        RemoteMessenger messenger = getSyncManager();
        if(messenger!=null) {
            getSyncManager().requestSync();
        }
    }

    /**
     * Clears all the attributes in a scope
     */
    public void clearAttributes(AttributeScope scope) {
        dataStore.clearAttributes(scope);
        RemoteMessenger messenger = getSyncManager();
        if(messenger!=null) {
            getSyncManager().requestSync();
        }
    }

    /**
     * Returns all attributes in the scope
     */
    public Map<String,Object> getAttributes(AttributeScope scope) {
        return dataStore.getAttributes(scope);
    }

    /**
     * Returns a single attribute from the default scope
     *
     * Shortcut for getScopedAttribute(AttributeScope.DEFAULT, name)
     */
    public Object getAttribute(String name) {
        return getScopedAttribute(AttributeScope.DEFAULT, name);
    }

    /**
     * Returns a attribute from the specified scope
     */
    public Object getScopedAttribute(AttributeScope scope, String name) {
        return dataStore.getScopedAttribute(scope, name);
    }

    /**
     * Return the testinfo map
     */
    public Map<String, ApptimizeTestInfo> getTestInfo()
    {
        return dataStore.getTestInfo();
    }

    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfo()
    {
        return dataStore.getInstantUpdateInfo();
    }

    /**
     * Return the enrollment map
     */
    public Map<Long, Map<String, Object>> getEnrollments()
    {
        return dataStore.getEnrollments();
    }

    /**
     * Set the custom user id
     * @param customerUserId The customer user id
     */
    public void setCustomerUserId(String customerUserId)
    {
        // Null is allowed: the log substitutes a fixed string, and null is passed on to both
        // stores.
        TraceLogger.infoLog(STRINGS[3] + (customerUserId == null ? STRINGS[4] : customerUserId));

        // The id goes to device storage before the data store, so it is saved through DeviceUtils
        // even if the store call then throws.
        DeviceUtils.storeId(context, customerUserId);
        dataStore.setCustomerUserId(customerUserId);
    }

    /**
     * Return the user id
     * @return The user id
     */
    public String getUserId()
    {
        return dataStore.getUserId();
    }

    /**
     * Get the identifier which uniquely identifies a user or device.
     *
     * @return A string containg a device identifier
     */
    public String getDeviceId() {
        return dataStore.getDeviceId();
    }

    /**
     * Adds a listener for when experiments are about to run
     * @param listener The listener to add
     */
    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener)
    {
        dataStore.addExperimentRunListener(listener);
    }

    /**
     * Adds a listener for when an ApptimizeTest is about to run
     * @param listener The listener to add
     */
    public void addTestRunListener(Apptimize.OnTestRunListener listener)
    {
        dataStore.addTestRunListener(listener);
    }

    /**
     * Adds a listener that is triggered when a Test Enrollment changes
     * @param listener The listener to add
     */
    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener)
    {
        dataStore.addEnrollmentListener(listener);
    }

    /**
     * Removes the experiment processed listener
     */
    public void removeExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener listener)
    {
        dataStore.removeExperimentsProcessedListener(listener);
    }

    /**
     * Adds a listener for when experiments are processed
     * @param listener The listener to add
     */
    public void addExperimentsProcessedListener(final Apptimize.OnExperimentsProcessedListener listener)
    {
        dataStore.addExperimentsProcessedListener(listener);
    }

    /**
     * Checks all the properties for validity
     */
    public static void validateProperties(Properties props) {
        // When ConfigContext.flag is set only the first property is checked and trimmed, then the
        // loop stops.
        boolean flag = ConfigContext.flag;
        Enumeration<?> names = props.propertyNames();
        while(names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = props.getProperty(name);
            // getProperty returns null for a non-String value, so such an entry is rejected just
            // like an unknown name.
            if(value==null || !validKeys.contains(name)) {
                throw(new InvalidPropertyException(STRINGS[30]+name));
            }
            // Values are trimmed in place, so later getters read " 5000 " as "5000".
            props.setProperty(name, value.trim());
            if(flag) {
                break;
            }
        }
    }

    public static String getSource(Properties props) {
        // When the first key is present its check wins and the value under the second key is
        // returned unmapped; otherwise the mapped lookup below applies.
        if(props.containsKey(STRINGS[32])) {
            return props.getProperty(STRINGS[33]);
        }
        return(lookupMappedValue(props, STRINGS[34], sourceMap));
    }

    public static String getEnvironment(Properties props) {
        if(props.containsKey(STRINGS[9])) {
            return props.getProperty(STRINGS[8]);
        }
        return(lookupMappedValue(props, STRINGS[10], environmentMap));
    }

    public static String getRolloutMode(Properties props) {
        if(props.containsKey(STRINGS[12])) {
            return props.getProperty(STRINGS[13]);
        }
        return(lookupMappedValue(props, STRINGS[11], rolloutModeMap));
    }

    /**
     * Returns null when the key is absent, the mapped value when the raw value is in the map, and
     * throws InvalidPropertyException otherwise.
     */
    private static String lookupMappedValue(Properties props, String key, Map<String,String> map) {
        if(props.containsKey(key)) {
            String name = props.getProperty(key);
            if(!map.containsKey(name)) {
                throw(new InvalidPropertyException(STRINGS[6]+key+STRINGS[7]+name));
            }
            return(map.get(name));
        }
        return(null);
    }

    public static Long getPollingInterval(Properties props) {

        //Requires an environment to be set
        if(getEnvironment(props)==null) {
            return(null);
        }

        // Read only once an environment resolves, so without one a polling interval is ignored
        // rather than rejected.
        String value = props.getProperty(STRINGS[14]);
        if(value==null) {
            return(null);
        }

        Long longValue;
        try {
            longValue = Long.parseLong(value);
            if(longValue == null) {
                return(null);
            }
            // Values below 3000 are raised to it with a warning: "1000" yields 3000, while "5000"
            // stays 5000.
            if(longValue<3000L) {
                longValue = 3000L;
                Logger.warningAltTag(LOG_TAG, STRINGS[15]);
            }
            return(longValue);
        } catch(NumberFormatException nfe) {
            // A non-numeric value such as "fast" makes Long.parseLong throw, which becomes
            // InvalidPropertyException.
            throw (new InvalidPropertyException(STRINGS[16]));
        }
    }

    public static Long getSessionTimeout(Properties props) {

        //Requires an environment to be set
        if(getEnvironment(props)==null) {
            return(null);
        }

        // Same rules as getPollingInterval: needs an environment, is raised to at least 3000, and
        // a non-number throws InvalidPropertyException.
        String value = props.getProperty(STRINGS[1]);
        if(value==null) {
            return(null);
        }

        Long longValue;
        try {
            longValue = Long.parseLong(value);
            if(longValue == null) {
                return(null);
            }
            if(longValue<3000L) {
                longValue = 3000L;
                Logger.warningAltTag(LOG_TAG, STRINGS[2]);
            }
            return(longValue);
        } catch(NumberFormatException nfe) {
            throw (new InvalidPropertyException(STRINGS[0]));
        }

    }

    public static Boolean getOptionalFlag(Properties props) {
        // Three-valued: null when unset, otherwise Boolean.valueOf, which is true only for "true"
        // in any letter case.
        String value = props.getProperty(STRINGS[31]);
        if(value!=null)
            return(Boolean.valueOf(value));
        return(null);
    }

    public static String getApiKey(Properties props)
    {
        return props.getProperty(STRINGS[73]);
    }

    public static boolean isOptionEnabled(Properties props) {
        // Unlike getOptionalFlag, an unset value reads as false; "yes" or "1" also read as false.
        String value = props.getProperty(STRINGS[5]);
        if(value!=null) {
            return Boolean.valueOf(value);
        }
        return(false);
    }

    public static boolean isOfflineMode(Properties props) {
        String value = props.getProperty(STRINGS[17]);
        if(value!=null) {
            return(Boolean.valueOf(value));
        }
        return(false);
    }

    public void start() {
        // Passes this client's own executors, context and config to the shared static setup.
        initialize(ioExecutor, backgroundExecutor, context, config);
    }

    public static void initialize(StorageFactory ioExecutor, StorageFactory backgroundExecutor, Context context, ConfigContext adHocConfig)
    {
        // Storage is opened first, then preferences, old-file cleanup and the cache directory are
        // set up in that order.
        initExecutors(ioExecutor, backgroundExecutor);

        PrefsStore.getInstance().init(context);

        AppConfigStore.cleanupOldFiles(context, adHocConfig);

        FileIO.setup(BitmapCache.getCacheDir(context));
    }

    public static void initExecutors(StorageFactory ioExecutor, StorageFactory backgroundExecutor)
    {
        //Allow disk IO during execution of this method
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        // Opening storage may write to disk; allowThreadDiskWrites keeps StrictMode from flagging
        // that when run on the main thread.
        try
        {
            ioExecutor.getStorage().open();
            backgroundExecutor.getStorage().open();
        }
        finally
        {
            // Runs in finally so the caller's thread policy is restored even if opening either
            // storage throws.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * @return the app key
     */
    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() { return options; }

    public Properties getProperties() { return properties; }

    public boolean isEnabled() { return enabled; }

    public RuntimeException runTestByName(ApptimizeTest test, String experimentName, String codeName) {
        // Skips the store lookup in runTest by building a CodeBlockEntry directly, so the named
        // method is tried whether or not a config defines it.
        return invokeTestMethod(test, new CodeBlockEntry(experimentName, codeName, false, null, null), experimentName, dataStore);
    }

    // Flips the first character of single-character strings
    private static char[] toXorChars(String j)
    {
        // Only one-char arrays are changed; any other length, empty included, comes back
        // untouched.
        char[] i = j.toCharArray();
        int length;
        do {
            length = i.length;
            if (length != 1) {
                return i;
            }
        } while (length == 0);
        // The single char is XORed with 0x77, and decodeChars XORs index 0 with 88 afterwards.
        i[0] ^= 0x77;
        return i;
    }

    // XORs every character with a repeating five-value key
    private static String decodeChars(char[] j)
    {
        // An empty array returns "" at once, since the do-while would otherwise read j[0].
        if (j.length == 0) return "";
        int i = 0;
        do {
            int key;
            // The key cycles with the index: index 7 gives 7 % 5 = 2, key 5; index 9 gives 4, key
            // 119.
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 26;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 119;
                    break;
            }
            // The array is changed in place, so the caller's char array is consumed by the call.
            j[i] = (char) (j[i] ^ key);
            i++;
        } while (i < j.length);
        // Interning makes equal decoded strings share one instance, which the set and map lookups
        // can then hit by equals as usual.
        return new String(j).intern();
    }
}
