/*
 * Keeps the SDK's state between config evaluations and the app. It turns each new ConfigStore
 * snapshot into active variant entries, test and instant-update info and enrollments, then tells
 * enrollment, processed and ExperimentListener listeners. It also persists the user ids and scoped
 * attributes through the StorageFactory, builds the EvaluationContext that evaluations read, and
 * logs stamped events until flushEvents hands them to the listeners as JSON. Mutable state is read
 * and written under this object's lock, and listener callbacks run after the lock is released.
 * Until setConfigStore is called, snapshots, metadata and restaging do nothing.
 */
package com.apptimize;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The SDK's data store: active variant entries by tag, usage, identities, attributes, the event
 * log and the app's listeners. State is guarded by this object; listeners are called outside it.
 */
public class ExperimentManager implements ConfigObserver, EventTracker, ValueSource {
    private static final String USER_ID = "userId";
    private static final String CUSTOMER_USER_ID = "customerUserId";
    private static final String ATTRIBUTES = "attributes";
    private static final String APP_VERSION = "appVersion";
    private static final String VALUE = "value";
    private static final String VARIANTS = "variants";
    private static final String CONFIG_RECEIVED = "configReceived";
    /**
     * Cap on logged events. At the cap each new event drops the oldest, so the log never holds
     * more than this between flushes.
     */
    private static final int EVENT_LIMIT = 1000;

    private final Context context;
    private final ConfigContext config;
    private final StorageFactory storage;
    private final ConfigMap attributes;
    /**
     * Bindings now shown, in first-recorded order, with no two equal elements.
     */
    private final List<ActionItem> location = new ArrayList<ActionItem>();
    /**
     * Per tag, the variant name last recorded as used. A tag is logged again only when its variant
     * name changes.
     */
    private final Map<String, String> usedVariants = new HashMap<String, String>();
    private final List<EventRecord> events = new ArrayList<EventRecord>();
    /**
     * Incremented for each logged event under the lock. It is never reset, so numbers keep rising
     * across flushes.
     */
    private long sequenceNumber;
    private String userId;
    private String customerUserId;
    /**
     * Volatile, so restageAsync, getMetadata and onConfigUpdated see the store set by
     * setConfigStore without taking the lock.
     */
    private volatile ConfigStore store;
    private volatile RemoteConfig remoteConfig = RemoteConfig.DEFAULT;
    /**
     * The last snapshot onConfigUpdated processed. It is compared by identity to skip a repeat
     * notice.
     */
    private ConfigSnapshot processed;
    /**
     * Replaced as a whole on each new snapshot rather than changed in place.
     */
    private Map<String, VariantEntry> entries = new HashMap<String, VariantEntry>();
    private Map<String, ApptimizeTestInfo> testInfo = new HashMap<String, ApptimizeTestInfo>();
    private Map<String, ApptimizeInstantUpdateOrWinnerInfo> instantUpdates = new HashMap<String, ApptimizeInstantUpdateOrWinnerInfo>();
    /**
     * Per variant id, the settings that variant gives, by display name. Experiment ids with no
     * settings map to an empty map.
     */
    private Map<Long, Map<String, Object>> enrollments = new HashMap<Long, Map<String, Object>>();

    /**
     * Copy-on-write lists: iteration works on a snapshot, so the callbacks run without the lock
     * while listeners may be added or removed.
     */
    private final List<Apptimize.OnExperimentRunListener> runListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentRunListener>();
    private final List<Apptimize.OnTestRunListener> testRunListeners = new CopyOnWriteArrayList<Apptimize.OnTestRunListener>();
    private final List<Apptimize.OnTestEnrollmentChangedListener> enrollmentListeners = new CopyOnWriteArrayList<Apptimize.OnTestEnrollmentChangedListener>();
    private final List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    private final List<ExperimentListener> listeners = new CopyOnWriteArrayList<ExperimentListener>();

    public ExperimentManager(Context context, ConfigContext config, StorageFactory storage) {
        this.context = context;
        this.config = config;
        this.storage = storage;
        // The JSON store is fetched before open() and read only after it.
        JsonStore saved = storage.getStorage().getJsonStore();
        storage.getStorage().open();
        String savedAttributes = saved.lookup(ATTRIBUTES);
        attributes = savedAttributes == null ? new ConfigMap() : ConfigMap.fromJson(new JSONObject(savedAttributes));
        userId = saved.lookup(USER_ID);
        customerUserId = saved.lookup(CUSTOMER_USER_ID);
        // On first run, or with no saved id, setUserId(null) makes and saves a random UUID. The
        // listener list is still empty here, so no listener is told.
        if (userId == null) {
            setUserId(null);
        }
    }

    /** Observes the store whose results become the active entries. */
    public void setConfigStore(ConfigStore configStore) {
        // The field is set before the observer is added, so a notice that arrives at once already
        // finds the store.
        store = configStore;
        configStore.addObserver(this);
    }

    private void save(String key, String value) {
        // The editor is closed in finally, even when put or apply throws.
        StorageEditor editor = storage.getStorage().edit();
        try {
            editor.put(key, value);
            editor.apply();
        } finally {
            editor.close();
        }
    }

    // ---- variant entries, from the store's snapshot

    synchronized VariantEntry findEntry(String tag) {
        // Null when the active snapshot gives no setting under the tag.
        return entries.get(tag);
    }

    /** Takes the settings of the store's snapshot as the active entries. */
    @Override
    public void onConfigUpdated() {
        // The volatile store is read once, so the null check and getSnapshot use the same
        // instance.
        ConfigStore configStore = store;
        ConfigSnapshot snapshot = configStore != null ? configStore.getSnapshot() : null;
        // The store tells its observers of a new snapshot and again with its results: process each snapshot once.
        if (snapshot == null || snapshot == processed) {
            return;
        }
        processed = snapshot;
        // The new maps are built outside the lock and swapped in together below, so readers never
        // see a mix of two snapshots.
        Map<String, VariantEntry> newEntries = new HashMap<String, VariantEntry>();
        Map<String, ApptimizeTestInfo> newTests = new HashMap<String, ApptimizeTestInfo>();
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> newUpdates = new HashMap<String, ApptimizeInstantUpdateOrWinnerInfo>();
        Map<Long, Map<String, Object>> newEnrollments = new HashMap<Long, Map<String, Object>>();
        // Seeds each experiment id of the snapshot with an empty map, so the id appears even if no
        // setting names it.
        for (Long id : snapshot.getExperimentIds()) {
            newEnrollments.put(id, new HashMap<String, Object>());
        }
        for (Map.Entry<String, ConditionSet> state : snapshot.getStates().entrySet()) {
            String tag = state.getKey();
            Object value = state.getValue().getValue();
            // A state without a value gives no entry, update or enrollment.
            if (value == null) {
                continue;
            }
            String name = DebugFlags.displayName(tag);
            // JSON integers come as Long: under an Integer variable's tag the value is an Integer, if it fits
            if (value instanceof Long && (Long) value == ((Long) value).intValue()
                    && tag.startsWith(DebugFlags.makeTag(VarAccessor.typeOf(Integer.class), null, ""))) {
                value = ((Long) value).intValue();
            }
            // The type is taken after the conversion, so the converted value is typed as Integer.
            String type = VarAccessor.typeOf(value.getClass());
            Long variantId = snapshot.getKeyIds().get(tag);
            // The tag's kind says what a setting is: a test's code block, or a variable of that type.
            boolean codeBlock = value instanceof String && tag.equals(ApptimizeClient.codeBlockTag(name));
            // A code block keeps its String value. Other settings carry the variant id as text, or
            // null when there is none.
            VariantEntry entry = codeBlock ? new CodeBlockEntry(name, (String) value, false, null, null)
                    : new ScopedVariantEntry(name, variantId == null ? null : String.valueOf(variantId), type, value, false, null);
            newEntries.put(tag, entry);
            // A tag with no variant id is recorded only as instant-update info; it skips test info
            // and enrollments.
            if (variantId == null) {
                // The flag is true for variables and false for code blocks; only code blocks pass
                // their String value.
                newUpdates.put(name, new ApptimizeInstantUpdateOrWinnerInfo(name, !codeBlock, codeBlock ? (String) value : null));
                continue;
            }
            if (codeBlock) {
                newTests.put(name, new ApptimizeTestInfo(name, (String) value, variantId));
            }
            // A variant id that is not among the seeded experiment ids gets its own map here.
            if (!newEnrollments.containsKey(variantId)) {
                newEnrollments.put(variantId, new HashMap<String, Object>());
            }
            newEnrollments.get(variantId).put(name, value);
        }
        Map<String, ApptimizeTestInfo> oldTests;
        // All four maps are swapped in one locked step. The old test map is kept to compare
        // against.
        synchronized (this) {
            oldTests = testInfo;
            entries = newEntries;
            testInfo = newTests;
            instantUpdates = newUpdates;
            enrollments = newEnrollments;
        }
        // Reports each test that is new or whose variant id changed as enrolled. A variant change
        // sends only this notice, with no unenrolled notice for the old variant.
        for (ApptimizeTestInfo test : newTests.values()) {
            ApptimizeTestInfo old = oldTests.get(test.getTestName());
            if (old == null || old.getVariantId() != test.getVariantId()) {
                notifyEnrollment(test, true);
            }
        }
        // Tests missing from the new snapshot are reported as unenrolled, with their old info.
        for (ApptimizeTestInfo old : oldTests.values()) {
            if (!newTests.containsKey(old.getTestName())) {
                notifyEnrollment(old, false);
            }
        }
        // Processed listeners hear of every new snapshot, even one that changed no test.
        for (Apptimize.OnExperimentsProcessedListener listener : processedListeners) {
            listener.onExperimentsProcessed();
        }
        for (ExperimentListener listener : listeners) {
            listener.onMetadataChanged();
        }
    }

    private void notifyEnrollment(ApptimizeTestInfo test, boolean enrolled) {
        for (Apptimize.OnTestEnrollmentChangedListener listener : enrollmentListeners) {
            listener.onTestEnrollmentChanged(test, enrolled);
        }
    }

    /** Another process takes over: hand over the events first. */
    @Override
    public void onProcessTransition(ProcessState from, ProcessState to, ProcessCallback onOtherProcess) {
        // Flushes on every transition, whatever the from and to states are.
        flushEvents();
    }

    /** Records the use of a variant's entry under the tag, once per variant, and tells the listeners. */
    void trackUsage(String tag) {
        VariantEntry entry;
        synchronized (this) {
            entry = entries.get(tag);
            // usedVariants.put runs inside the check and returns the previous name; if that equals
            // the current name, the use was already logged. For example, tag t used with variant B
            // after A is logged again, but a second use of B is not.
            if (entry == null || entry.getVariantName() == null || entry.getVariantName().equals(usedVariants.put(tag, entry.getVariantName()))) {
                return;
            }
            // Logged under the lock, which log needs. The listeners below run after the lock is
            // released, using the entry read inside it.
            log(LabelEvent.createBuilder().payload(entry.getVariantName()).label(entry.getExperimentName()));
        }
        for (Apptimize.OnExperimentRunListener listener : runListeners) {
            listener.onExperimentRun(entry.getExperimentName(), entry.getVariantName());
        }
        // Test-run listeners hear only of code-block entries; run listeners hear of every entry.
        if (entry instanceof CodeBlockEntry) {
            for (Apptimize.OnTestRunListener listener : testRunListeners) {
                listener.onTestRun(entry.getExperimentName(), entry.getVariantName());
            }
        }
    }

    /** Stages the config again on a background thread, as the store asks when it enters or leaves preview. */
    void restageAsync(final ExperimentConfig experimentConfig, final String environmentName, final String urlPrefix, final boolean force) {
        final ConfigStore configStore = store;
        // Without a store, no task is submitted.
        if (configStore == null) {
            return;
        }
        // Runs on the shared daemon pool. evaluationContext() is built when the task runs, so it
        // reads the state at that time. The update passed has no variant data, no list entries and
        // an empty id set.
        ExecutorHolder.executor.execute(() -> configStore.stageUpdate(experimentConfig, environmentName, urlPrefix, force,
                new ConfigUpdate(new HashMap<Long, VariantData>(), new ArrayList<VariantData>(), -1L),
                new TreeSet<Long>(), true, evaluationContext(), null));
    }

    /** @return the state an evaluation reads: attributes, flags, bindings, groups and the server's remote config */
    EvaluationContext evaluationContext() {
        // Built anew at each call. The custom-data source is this manager, so lookups through it
        // read the live custom-scope attributes, while flags, location and groups are collected at
        // call time.
        return new EvaluationContext(getCustomDataProvider(), getUserProperties(), getDeviceProperties(),
                getFeatureFlags(), getLocationHistory(), getGroups(), remoteConfig, -1);
    }

    void setRemoteConfig(RemoteConfig remoteConfig) {
        // Volatile: the next evaluationContext() picks up the new value without the lock.
        this.remoteConfig = remoteConfig;
    }

    synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        // Copied under the lock and wrapped read-only, so callers can iterate while a new snapshot
        // is swapped in.
        return Collections.unmodifiableMap(new HashMap<String, ApptimizeTestInfo>(testInfo));
    }

    synchronized Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateInfo() {
        return Collections.unmodifiableMap(new HashMap<String, ApptimizeInstantUpdateOrWinnerInfo>(instantUpdates));
    }

    /** @return per enrolled variant id, the settings it gives */
    synchronized Map<Long, Map<String, Object>> getEnrollments() {
        // Only the outer map is copied; each variant's settings map is the one built in
        // onConfigUpdated.
        return Collections.unmodifiableMap(new HashMap<Long, Map<String, Object>>(enrollments));
    }

    /** @return the visual changes of the last evaluated config as ViewTracker reads them, null before the first */
    Object getMetadata() {
        ConfigStore configStore = store;
        ConfigSnapshot snapshot = configStore != null ? configStore.getSnapshot() : null;
        // Null until a store is set and has a snapshot.
        return snapshot == null ? null : new JSONObject().put(ViewTracker.strings[2], ViewChangeSet.toJsonArray(snapshot.getChanges()));
    }

    /** @return the flags: the active boolean settings by name */
    synchronized Map<String, Boolean> getFeatureFlags() {
        // Built anew from the active entries, and only Boolean values count. Entries sharing a
        // display name overwrite each other in the HashMap's iteration order.
        Map<String, Boolean> flags = new HashMap<String, Boolean>();
        for (VariantEntry entry : entries.values()) {
            if (entry.getValue() instanceof Boolean) {
                flags.put(entry.getExperimentName(), (Boolean) entry.getValue());
            }
        }
        return flags;
    }

    // ---- identities

    void setUserId(String id) {
        // A null id means a fresh random UUID, as the constructor uses on first run.
        String newId = id != null ? id : UUID.randomUUID().toString();
        // Set and saved under the lock. Listeners are told after the lock is released, with the id
        // that was set.
        synchronized (this) {
            userId = newId;
            save(USER_ID, newId);
        }
        for (ExperimentListener listener : listeners) {
            listener.onUserIdChanged(newId);
        }
    }

    synchronized String getUserId() {
        return userId;
    }

    synchronized void setCustomerUserId(String id) {
        customerUserId = id;
        save(CUSTOMER_USER_ID, id);
    }

    String getDeviceId() {
        // Read through DeviceUtils at each call and not cached here.
        return DeviceUtils.getStoredId(context, config);
    }

    // ---- attributes

    void setAttribute(AttributeScope scope, String name, Object value) {
        // The single name and value are wrapped as a map by CapturedEntryMap and merged, keeping
        // the scope's other attributes.
        setScoped(scope, new CapturedEntryMap(this, name, value), false);
    }

    void setNumberAttribute(String name, double value) {
        setAttribute(AttributeScope.DEFAULT, name, value);
    }

    void setAttributes(Map<String, Object> values) {
        // Merges into the default scope; setScopedAttributes replaces the whole scope instead.
        setScoped(AttributeScope.DEFAULT, values, false);
    }

    void setScopedAttributes(AttributeScope scope, Map<String, Object> values) {
        setScoped(scope, values, true);
    }

    void clearAttributes(AttributeScope scope) {
        // Replacing with an empty map empties the scope.
        setScoped(scope, new HashMap<String, Object>(), true);
    }

    /**
     * replace clears the scope before merging. In both cases the whole attribute map is saved as
     * JSON after each change, under the lock.
     */
    private synchronized void setScoped(AttributeScope scope, Map<String, Object> values, boolean replace) {
        if (replace) {
            attributes.removeScoped(scope);
        }
        attributes.merge(scope, values);
        save(ATTRIBUTES, attributes.toJson().toString());
    }

    Map<String, Object> getAttributes(AttributeScope scope) {
        return attributes.getScopedValues(scope);
    }

    Object getScopedAttribute(AttributeScope scope, String name) {
        return attributes.getValue(scope, name);
    }

    Map<String, Object> getPropertiesBy(EntryFilter filter) {
        return attributes.filter(filter);
    }

    /** @return the user's attributes of the default scope */
    Map<String, Object> getUserProperties() {
        return getAttributes(AttributeScope.DEFAULT);
    }

    /** @return facts about the device and the app */
    Map<String, Object> getDeviceProperties() {
        // The device info is copied so appVersion can be added; it overrides any appVersion
        // already there.
        Map<String, Object> properties = new HashMap<String, Object>(config.getDeviceInfo().getProperties());
        properties.put(APP_VERSION, DeviceUtils.getVersionName(context));
        return properties;
    }

    /** @return the groups the user is in: the default-scope attributes holding collections */
    Map<String, Set<String>> getGroups() {
        // For example, a default-scope attribute teams = [2, 10] becomes teams -> {"10", "2"}:
        // members are turned into strings and sorted as strings. Attributes that are not
        // collections are skipped.
        Map<String, Set<String>> groups = new HashMap<String, Set<String>>();
        for (Map.Entry<String, Object> attribute : getUserProperties().entrySet()) {
            if (attribute.getValue() instanceof Collection) {
                Set<String> members = new TreeSet<String>();
                for (Object member : (Collection<?>) attribute.getValue()) {
                    members.add(String.valueOf(member));
                }
                groups.put(attribute.getKey(), members);
            }
        }
        return groups;
    }

    /** The custom-scope attributes, for lookups. */
    ValueSource getCustomDataProvider() {
        // This manager serves as the value source and reads the custom scope on each call.
        return this;
    }

    @Override
    public Map<String, Object> getValues() {
        return getAttributes(AttributeScope.CUSTOM);
    }

    @Override
    public Object getValue(String name) {
        return getScopedAttribute(AttributeScope.CUSTOM, name);
    }

    @Override
    public boolean containsKey(String key) {
        return getValues().containsKey(key);
    }

    @Override
    public boolean isFlagSet(String flag) {
        // Only a Boolean true sets a flag; the string "true" or a number does not.
        return Boolean.TRUE.equals(getValue(flag));
    }

    /** Where the user is: the bindings of the screens and views now shown. */
    synchronized void recordLocation(List<ActionItem> items) {
        // Items equal to one already held are skipped, so each binding appears once, in
        // first-recorded order.
        for (ActionItem item : items) {
            if (!location.contains(item)) {
                location.add(item);
            }
        }
    }

    synchronized void removeLocation(List<ActionItem> items) {
        // removeAll drops every element equal to one in items.
        location.removeAll(items);
    }

    /** @return the recorded bindings, oldest first, as maps */
    synchronized List<Map<String, Object>> getLocationHistory() {
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        for (ActionItem item : location) {
            // The item's own map is added, not a copy.
            maps.add(item.map);
        }
        return maps;
    }

    // ---- events

    void trackEvent(String name, Feature feature, Map<String, Object> properties) {
        synchronized (this) {
            // log needs this object's lock, held here.
            log(KeyedMapEvent.createBuilder().name(name).key(feature).extras(properties));
        }
    }

    void trackNumber(String name, double value) {
        // For example, trackNumber("score", 3.5) logs an event named score with properties {value:
        // 3.5} under Feature.CORE.
        trackEvent(name, Feature.CORE, Collections.<String, Object>singletonMap(VALUE, value));
    }

    @Override
    public void trackEvent(DiagnosticEventType type, Map<String, Object> properties) {
        // Diagnostics are logged under the enum constant's name.
        trackEvent(type.name(), Feature.CORE, properties);
    }

    @Override
    public void trackSimpleEvent(DiagnosticEventType type) {
        trackEvent(type, new HashMap<String, Object>());
    }

    /** Records the variants an evaluation found active. */
    @Override
    public void track(List<Variant> variants) {
        // Only the ids are kept. For example, variants with ids 7 and 9 log an event named
        // variants with {variants: [7, 9]}.
        List<Long> ids = new ArrayList<Long>();
        for (Variant variant : variants) {
            ids.add(variant.getId());
        }
        trackEvent(VARIANTS, Feature.CORE, Collections.<String, Object>singletonMap(VARIANTS, ids));
    }

    /** Records that a preview or delta config was received. */
    synchronized void recordConfigReceived(ExperimentConfig experimentConfig) {
        // The revision, as text, is the payload under the label configReceived.
        log(LabelEvent.createBuilder().payload(String.valueOf(experimentConfig.getRevision())).label(CONFIG_RECEIVED));
    }

    /** Adds an event, stamped and carrying the user's ids, to the log (the oldest goes when full). */
    private void log(EventRecordBuilder<?, ?> builder) {
        // The caller must hold the lock: the ids, the log and sequenceNumber are read and changed
        // without taking it here.
        Map<String, Object> ids = new HashMap<String, Object>();
        ids.put(USER_ID, userId);
        if (customerUserId != null) {
            ids.put(CUSTOMER_USER_ID, customerUserId);
        }
        // At the cap the oldest is dropped first. With 1000 logged, adding one more keeps the log
        // at 1000 and loses the first.
        if (events.size() == EVENT_LIMIT) {
            events.remove(0);
        }
        // Each event gets the current time, the next sequence number and a fresh id map,
        // overriding any values the builder held for these.
        events.add(builder.timestamp(System.currentTimeMillis()).sequenceNumber(sequenceNumber++).attributes(ids).build());
    }

    /** Hands the logged events to the listeners that upload them. */
    void flushEvents() {
        List<JSONObject> batch = new ArrayList<JSONObject>();
        // Events are turned into JSON and the log cleared in one locked step, so an event logged
        // afterwards goes into the next batch.
        synchronized (this) {
            for (EventRecord event : events) {
                batch.add(event.toJson());
            }
            events.clear();
        }
        // An empty log calls no listener.
        if (batch.isEmpty()) {
            return;
        }
        // Keys are stripped once, and every listener then shares the same batch.
        EventRecord.stripInternalKeys(batch);
        for (ExperimentListener listener : listeners) {
            listener.onEvents(batch);
        }
    }

    // ---- listeners

    void addExperimentListener(ExperimentListener listener) {
        listeners.add(listener);
    }

    void addListener(ExperimentListener listener) {
        // Same as addExperimentListener.
        addExperimentListener(listener);
    }

    void addExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        runListeners.add(listener);
    }

    void addTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListeners.add(listener);
    }

    void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListeners.add(listener);
    }

    void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        // Removes one registration of that listener.
        processedListeners.remove(listener);
    }
}
