package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The SDK's public API. Before setup, tests run their baseline and values are the defaults. */
public final class Apptimize {
    private static final String TAG = Apptimize.class.getSimpleName();

    static int controlFlag = 0;

    static volatile ApptimizeClient client;
    static volatile ApptimizeOptions options;

    private Apptimize() {
    }

    /** Told when a variant of an experiment is used. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName);
    }

    /** Told when a code block of an ApptimizeTest runs. */
    public interface OnTestRunListener {
        void onTestRun(String testName, String codeBlockName);
    }

    /** Told when the user enters or leaves a test. */
    public interface OnTestEnrollmentChangedListener {
        void onTestEnrollmentChanged(ApptimizeTestInfo testInfo, boolean enrolled);
    }

    /** Told after a new config has been applied. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** @return the client once set up and enabled, else null */
    static ApptimizeClient getClient() {
        ApptimizeClient current = client;
        return current != null && current.isEnabled() ? current : null;
    }

    static ApptimizeOptions getOptions() {
        return options;
    }

    /** Switches diagnostics on, after logging why. */
    static void b(String message) {
        Logger.warningAltTag(TAG, message);
        b();
    }

    /** Switches diagnostics on: all log levels and the log file. */
    static void b() {
        Logger.setLevel(ApptimizeOptions.LogLevel.VERBOSE);
        FileLogger.enable();
    }

    /** Runs the variant of the test the user is enrolled in, else its baseline; rethrows what it throws. */
    public static void runTest(String testName, ApptimizeTest test) {
        RuntimeException error = new TestErrorFetcher(test, testName, options).fetch();
        if (error != null) {
            throw error;
        }
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return new TestInfoFetcher(options).fetch();
    }

    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo() {
        return new InstantUpdatesFetcher(options).fetch();
    }

    public static boolean isFeatureFlagOn(String name) {
        return new BooleanFlagFetcher(name, options).fetch();
    }

    public static int getIntegerVariable(String name, int defaultValue) {
        return new IntValueFetcher(defaultValue, name, options).fetch();
    }

    /** @return a user attribute of the default scope */
    public static Object getUserAttribute(String name) {
        return new AttributeValueFetcher(name).fetch();
    }

    public static String getUserId() {
        return new StringValueFetcher().fetch();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getVariableValue(ApptimizeVar<T> variable) {
        return (T) new VarValueFetcher(VarAccessor.getDefaultValue(variable), variable, options).fetch();
    }

    /** @return the variable registered under the same name, type and scope, or this one */
    @SuppressWarnings("unchecked")
    public static <T> ApptimizeVar<T> registerVariable(ApptimizeVar<T> variable) {
        return new VarFetcher(variable).fetch();
    }

    public static String getDeviceId() {
        ApptimizeClient current = getClient();
        return current != null ? current.getDeviceId() : null;
    }

    public static void setUserId(String userId) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.setUserId(userId);
        }
    }

    public static void setCustomerUserId(String customerUserId) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.setCustomerUserId(customerUserId);
        }
    }

    /** Sets an attribute of the default scope; null removes it. */
    public static void setUserAttribute(String name, Object value) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.setAttribute(AttributeScope.DEFAULT, name, value);
        }
    }

    public static void setNumberAttribute(String name, double value) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.setNumberAttribute(name, value);
        }
    }

    public static void setUserAttributes(Map<String, Object> attributes) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.setAttributes(attributes);
        }
    }

    /** Replaces all the attributes of the scope. */
    public static void setScopedAttributes(AttributeScope scope, Map<String, Object> attributes) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.setScopedAttributes(scope, attributes);
        }
    }

    public static void clearAttributes(AttributeScope scope) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.clearAttributes(scope);
        }
    }

    public static Map<String, Object> getAttributes(AttributeScope scope) {
        ApptimizeClient current = getClient();
        return current != null ? current.getAttributes(scope) : new HashMap<String, Object>();
    }

    public static void track(String eventName, double value) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.trackNumber(eventName, value);
        }
    }

    public static void track(String eventName, Map<String, Object> properties) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.trackEvent(eventName, Feature.CORE, properties != null ? properties : new HashMap<String, Object>());
        }
    }

    public static void addOnExperimentRunListener(OnExperimentRunListener listener) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.addExperimentRunListener(listener);
        }
    }

    public static void addOnTestRunListener(OnTestRunListener listener) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.addTestRunListener(listener);
        }
    }

    public static void addOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.addEnrollmentListener(listener);
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.addExperimentsProcessedListener(listener);
        }
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        ApptimizeClient current = getClient();
        if (current != null) {
            current.removeExperimentsProcessedListener(listener);
        }
    }
}
