/*
 * Serves as the SDK's static entry point. setup builds the experiment manager, config store,
 * storage files, remote messenger, client, and activity and view tracking, wires them to each
 * other, and publishes them in static fields with the client last. Each public call then reads the
 * client through getClient and, when it is missing or disabled, returns an empty value or does
 * nothing; test, variable and flag calls go through fetcher objects given the options instead.
 * Setup is synchronized and succeeds at most once, since only a finished setup sets the client.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/** The SDK's public API. Before setup, tests run their baseline and values are the defaults. */
public final class Apptimize {
    private static final String TAG = Apptimize.class.getSimpleName();

    static int controlFlag = 0;

    /**
     * Non-null marks a finished setup; volatile so other threads see the fields published with it.
     */
    static volatile ApptimizeClient client;
    static volatile ApptimizeOptions options;
    // The parts setup built and joined
    static volatile ExperimentManager manager;
    static volatile ConfigStore configStore;
    static volatile RemoteMessenger messenger;
    static volatile ActivityTaskRunner taskRunner;
    static volatile ActivityTracker activityTracker;
    static volatile ViewTracker viewTracker;
    static volatile EventInstrumentation instrumentation;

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

    /**
     * Starts the SDK, once per process: builds every part and joins them. Later calls do nothing.
     * Without {@link ApptimizeOptions#setServerUrl} the SDK makes no network call.
     */
    public static void setup(Context context, String appKey, ApptimizeOptions apptimizeOptions) {
        setup(context, appKey, apptimizeOptions, new Properties());
    }

    /** As {@link #setup(Context, String, ApptimizeOptions)}, with setup properties; an unknown key is refused. */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions apptimizeOptions, Properties props) {
        // Once client is set, later setups return here; the lock makes a concurrent second call
        // wait and then return.
        if (client != null) {
            return;
        }
        // Checked before anything is built or published.
        ApptimizeClient.validateProperties(props);
        // A null options argument means defaults, and the log level is taken from whichever
        // options apply.
        final ApptimizeOptions setupOptions = apptimizeOptions != null ? apptimizeOptions : new ApptimizeOptions();
        Logger.setLevel(setupOptions.getLogLevel());
        // Everything below holds the application context, and the registration of lifecycle
        // callbacks casts it to Application.
        final Context app = context.getApplicationContext();

        final ConfigContext config = new ServiceContainerFactory().fetch();
        final StorageFactory io = new StorageFactory(app, "apptimize-data.json");
        final StorageFactory background = new StorageFactory(app, "apptimize-settings.json");
        // The manager owns the data file apptimize-data.json, and its user and device ids seed the
        // config store and sampler.
        final ExperimentManager manager = new ExperimentManager(app, config, io);
        // The config context and the manager reference each other, so the tracker is set after
        // both exist.
        config.setEventTracker(manager);

        final ActivityTaskRunner taskRunner = new ActivityTaskRunner();
        final ImageCache imageCache = new ImageCache(app, taskRunner, ThreadPool.DEFAULT, new NetworkMonitor(app), config);
        final StorageFactory preset = new StorageFactory(app, "apptimize-config.json");
        final StorageFactory staged = new StorageFactory(app, "apptimize-staged-config.json");
        // Both config storages are opened before ConfigStore and its state are built on them.
        preset.getStorage().open();
        staged.getStorage().open();
        final ConfigStore configStore = new ConfigStore(new ConfigState(preset, config, false), preset, staged,
                Collections.<EnterExitListener>singletonList(imageCache), manager, manager, new Sampler(manager.getUserId()),
                manager.getUserId(), UUID.randomUUID().toString(), manager.getDeviceId(), config, manager::getGroups);
        // Same two-step join as with the config context: the manager gets its store only after the
        // store has been built with it.
        manager.setConfigStore(configStore);

        final PreferenceStore preferences = new PreferenceStore(configStore, background, config);
        // An API key in the properties overrides the app key for the messenger only; without one
        // the messenger uses appKey, and the client and registrar keep appKey either way.
        final String apiKey = ApptimizeClient.getApiKey(props);
        final RemoteMessenger messenger = new RemoteMessenger(apiKey != null ? apiKey : appKey,
                ApptimizeClient.getEnvironment(props), setupOptions.getServerUrl(), RemoteMessenger.class.getSimpleName(),
                new ConnectionFactory(), manager, preferences, config, ApptimizeClient.isOfflineMode(props));
        LogReporter.setMessenger(messenger);
        // The command handler needs the messenger itself, so it is attached after construction.
        messenger.setCommandHandler(new RemoteCommandHandler(configStore, manager, messenger, config));

        final ApptimizeClient newClient = new ApptimizeClient(manager, messenger, config, app, appKey, io, background,
                setupOptions, props, true);
        // The client starts before lifecycle tracking and view tracking are built.
        newClient.start();

        final AppConfigStore appConfig = new AppConfigStore(app, config, false, false);
        // The hub is fed by a dispatcher registered with the Application, and the activity tracker
        // listens on the same hub.
        final ActivityCallbackHub hub = new ActivityCallbackHub();
        ((Application) app).registerActivityLifecycleCallbacks(new ActivityLifecycleDispatcher(hub));
        final ActivityTracker activityTracker = new ActivityTracker(hub, config, appConfig);
        // The live channel is open while the app is in the foreground.
        activityTracker.addListener(new AppStateListener() {
            @Override
            public void onEnteredBackground() {
                messenger.setActive(true);
            }

            @Override
            public void onEnteredForeground(Activity activity) {
                messenger.setActive(false);
            }
        });

        SamplingStateHolder.updateState(app, ArgChecker.getUserId(),
                new DeveloperModeProbe(DeviceUtils.isDebuggable(app, config)));
        new NativeHooks().start(app);
        // Published here, ahead of the other static fields.
        instrumentation = new EventInstrumentation(manager);
        final ViewTracker newViewTracker = new ViewTracker(app.getClassLoader(), hub, messenger, config, manager, taskRunner, imageCache, false);
        // Device registration runs only when a server URL was given, using the manager's device
        // id.
        if (setupOptions.getServerUrl() != null) {
            new DeviceRegistrar(appKey, ThreadPool.DEFAULT).register(new ApiClient(setupOptions.getServerUrl()), manager.getDeviceId());
        }
        FileLogger.init(config, app);
        if (TraceConfig.enabled) {
            TraceLogger.getInstance(app);
        }
        // So getClient sees a non-null client only when all these fields are already set, and a
        // throw anywhere above leaves the SDK unset.
        Apptimize.manager = manager;
        Apptimize.configStore = configStore;
        Apptimize.messenger = messenger;
        Apptimize.taskRunner = taskRunner;
        Apptimize.activityTracker = activityTracker;
        viewTracker = newViewTracker;
        options = setupOptions;
        client = newClient;
        // The messenger starts only after the client is visible to the public calls.
        messenger.start();
    }

    /** @return the client once set up and enabled, else null */
    static ApptimizeClient getClient() {
        // Reads the volatile field once, so the check and the return use the same client.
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
        // The fetcher hands the test's exception back as a value, and it is thrown from here.
        RuntimeException error = new TestErrorFetcher(test, testName, options).fetch();
        if (error != null) {
            throw error;
        }
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        // Info, flag and variable reads build a fetcher from the options on each call; the options
        // may be null before setup.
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
        return new UserIdFetcher().fetch();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getVariableValue(ApptimizeVar<T> variable) {
        // The fetcher's result is cast unchecked to the variable's type, starting from the
        // variable's default value.
        return (T) new VarValueFetcher(VarAccessor.getDefaultValue(variable), variable, options).fetch();
    }

    /** @return the variable registered under the same name, type and scope, or this one */
    @SuppressWarnings("unchecked")
    public static <T> ApptimizeVar<T> registerVariable(ApptimizeVar<T> variable) {
        return new VarFetcher(variable).fetch();
    }

    public static String getDeviceId() {
        ApptimizeClient current = getClient();
        // Null both before setup and while the client is disabled.
        return current != null ? current.getDeviceId() : null;
    }

    /** @return per enrolled variant id, the settings it gives */
    public static Map<Long, Map<String, Object>> getEnrollments() {
        ApptimizeClient current = getClient();
        // Each fallback is a fresh empty map the caller may change.
        return current != null ? current.getEnrollments() : new HashMap<Long, Map<String, Object>>();
    }

    public static void setUserId(String userId) {
        ApptimizeClient current = getClient();
        if (current != null) {
            // Like every setter below, this is silently dropped when getClient gives null; nothing
            // is queued for later.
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
            // Writes to AttributeScope.DEFAULT, the scope getUserAttribute reads.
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
        // Falls back to a new empty map, like getEnrollments.
        return current != null ? current.getAttributes(scope) : new HashMap<String, Object>();
    }

    public static void track(String eventName, double value) {
        ApptimizeClient current = getClient();
        if (current != null) {
            // A numeric event goes to trackNumber; the map overload tracks under Feature.CORE.
            current.trackNumber(eventName, value);
        }
    }

    public static void track(String eventName, Map<String, Object> properties) {
        ApptimizeClient current = getClient();
        if (current != null) {
            // Null properties become an empty map, so track("purchase", null) still reaches the
            // client.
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
            // A listener added before setup is not kept, so it never hears of later configs.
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
