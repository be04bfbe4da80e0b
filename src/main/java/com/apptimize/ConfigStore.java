/*
 * Holds the SDK's current experiment configuration and keeps it in step with a JavaScript bridge.
 * A base state always exists. A staged state can replace it as the active one until commit()
 * switches back. Server updates enter through submitUpdate or stageUpdate and are walked by
 * visitor objects in processUpdate, which builds a ConfigSnapshot of condition states, key ids,
 * experiment ids and view changes. Each new snapshot is announced to observers on the main thread
 * and, when the bridge was bound, pushed to the bridge with an Adler-32 checksum of its ids and
 * keys. Most state access is synchronized on this instance.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class ConfigStore implements Lock {
    static final String TAG;
    private static final String[] strings;

    /**
     * Listener chain that each dispatchSync and dispatchAsync call turns into a fresh ListNode
     * list.
     */
    private final List<EnterExitListener> listeners;
    private final String clientId;
    private final String deviceId;
    private String sessionId;
    private final Sampler sampler;
    private GroupSource reporter;
    private final EventTracker tracker;
    private final ExperimentManager eventSender;
    /**
     * Non-staged state. submitUpdate writes into it while a staged state is active, and commit()
     * makes it active again.
     */
    private final ConfigState baseState;
    /**
     * Built once in the constructor from recentFactory. It becomes active when it already holds a
     * result or after resetToStaged.
     */
    private final ConfigState stagedState;
    private JsonDocument dataSource;
    private final ConfigContext context;
    /**
     * Either baseState or stagedState. hasStagedState() tells the two apart by reference.
     */
    ConfigState activeState;
    /**
     * Counts handleRefresh calls since the last resetToStaged. It is reset only there.
     */
    private int refreshCount;
    /**
     * Stays null when method binding in the constructor fails, so every bridge call checks it
     * first.
     */
    private JsBridge jsBridge;
    /**
     * Latest computed configuration. It is replaced whole, never edited, so listeners get distinct
     * previous and current objects.
     */
    private ConfigSnapshot snapshot;

    /**
     * Copy-on-write, so observers added while a notification iterates are not seen by that
     * iteration.
     */
    List<ConfigObserver> observers;

    public ConfigStore(ConfigState presetState, JsonDocument presetFactory,
                       JsonDocument recentFactory, List<EnterExitListener> listeners,
                       ExperimentManager eventSender, EventTracker tracker, Sampler sampler,
                       String clientId, String sessionId, String deviceId, ConfigContext context,
                       GroupSource reporter) {
        this.refreshCount = 0;
        this.observers = new CopyOnWriteArrayList<>();
        // Both fields point at the same object at first, so hasStagedState() starts out false.
        this.baseState = this.activeState = presetState;
        this.dataSource = presetFactory;
        this.listeners = listeners;
        this.eventSender = eventSender;
        this.tracker = tracker;
        this.sampler = sampler;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.context = context;
        this.reporter = reporter;
        this.setSessionId(sessionId);
        Logger.info(ConfigStore.TAG, ConfigStore.strings[12]);
        // If the recent data already yields a result, the staged state becomes active at once and
        // is refreshed. Later server updates then go to baseState until commit().
        this.stagedState = new ConfigState(recentFactory, context, true);
        if (this.stagedState.getResult() != null) {
            this.activeState = this.stagedState;
            this.stagedState.refresh();
        }
        try {
            // Registers three bridge entry names against reflective method lookups and builds the
            // bridge from the context's bridge config. A failed lookup is logged and jsBridge
            // stays null.
            this.jsBridge = new MethodBinder(this).bind(ConfigStore.strings[11], ConfigStore.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class)).bind(ConfigStore.strings[14], ConfigStore.class.getDeclaredMethod("")).bind(ConfigStore.strings[13], ConfigStore.class.getDeclaredMethod("", Map.class)).build(context.getBridgeConfig());
        }
        catch (NoSuchMethodException ex) {
            Logger.errorAltTagThrowable(ConfigStore.TAG, ConfigStore.strings[10], ex);
        }
        this.setSessionId(sessionId);
    }

    /**
     * Adler-32 over the checksum of the snapshot's experiment ids, then that of its keys. With no
     * snapshot, both are empty sets. The order matters: swapping the two updates gives a different
     * value. The result goes with each bridge call.
     */
    @Override
    public synchronized long checksum() {
        final Adler32 adler32 = new Adler32();
        Set<Long> ids = new HashSet<>();
        Set<String> keys = new HashSet<>();
        if (this.snapshot != null) {
            ids = this.snapshot.getExperimentIds();
            keys = this.snapshot.getKeys();
        }
        CryptoUtils.updateChecksum(adler32, CryptoUtils.checksumOf(ids));
        CryptoUtils.updateChecksum(adler32, CryptoUtils.checksumOf(keys));
        return adler32.getValue();
    }

    /**
     * The lifecycle callbacks from Lock do nothing here.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Routes a server result by staging status. With nothing staged, it goes through stageUpdate
     * with force false and returns, unless EventRecord.debugEnabled is set. Otherwise it is built
     * with the non-staged flag and stored on baseState only, so it takes effect after commit().
     * The task, if any, runs after the store.
     */
    public synchronized void submitUpdate(ExperimentConfig config, String environmentName, String contextUrlPrefix, ConfigUpdate update, Set<Long> ids, boolean processVariants, EvaluationContext context, Task task) {
        if (!this.hasStagedState()) {
            this.stageUpdate(config, environmentName, contextUrlPrefix, false, update, ids, processVariants, context, task);
            if (!EventRecord.debugEnabled) {
                return;
            }
        }
        final ConfigResult configResult = new ConfigResult(this.deviceId, environmentName, contextUrlPrefix, this.context.getRuntime().getAppVersion(), this.context.getRuntime().getSdkVersion(), config, ids, ArgChecker.current(), false);
        this.baseState.setResult(configResult);
        if (task != null) {
            task.run();
        }
    }

    /**
     * Works from the active result. An ExperimentConfig rollout is processed through
     * ProcessUpdateTask in the listener chain. Any other rollout causes a snapshot reload from
     * dataSource and a CallbackTask. With no active result, the task runs directly, so it must not
     * be null in that case.
     */
    public synchronized void applyUpdate(ConfigUpdate update, Set<Long> variantsToProcess, boolean forced, EvaluationContext evaluationContext, Task task) {
        final boolean debug = EventRecord.debugEnabled;
        final ConfigResult result = this.activeState.getResult();
        if (result != null) {
            final BaseConfig rollout = result.getRollout();
            dispatch: {
                if (rollout instanceof ExperimentConfig) {
                    this.dispatchAsync(rollout, new ProcessUpdateTask(this, rollout, update, result, variantsToProcess, forced, evaluationContext, task));
                    if (!debug) {
                        break dispatch;
                    }
                }
                // Reading dataSource may touch disk on the calling thread. The previous StrictMode
                // policy is restored in finally, so a failing read does not leave the relaxed
                // policy in place.
                StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
                try {
                    final ConfigSnapshot snapshot = this.snapshot;
                    this.snapshot = SnapshotFactory.create(this.dataSource.read(), this.context);
                    // Observers receive both the old and the reloaded snapshot, tagged as a local
                    // change.
                    this.notifyChange(snapshot, this.snapshot, ChangeSource.LOCAL);
                }
                finally {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                this.dispatchAsync(rollout, new CallbackTask(this, task));
            }
            if (!debug) {
                return;
            }
        }
        Logger.debugAltTag(ConfigStore.TAG, ConfigStore.strings[8]);
        task.run();
    }

    // Skips the update when the active result already has a newer revision.
    synchronized void processIfNewest(final BaseConfig baseConfig, final ConfigUpdate configUpdate, final ConfigResult result, final Set<Long> ids, final boolean force, final EvaluationContext evaluationContext) {
        final ConfigResult activeResult = this.getActiveResult();
        // Equal revisions still process. With active revision 5, an incoming revision 5 or 6 is
        // processed and 4 is dropped. With no active result, it always processes. The cast assumes
        // the config is an ExperimentConfig.
        if (activeResult == null || activeResult.getRollout().getRevision() <= baseConfig.getRevision()) {
            this.processUpdate((ExperimentConfig) baseConfig, configUpdate, result, ids, force, evaluationContext);
        }
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Wraps the listener chain and the final task in SyncDispatchTask, keeping the config the
     * listeners will receive.
     */
    static Task buildSyncTask(final BaseConfig baseConfig, final ListNode<EnterExitListener> listNode, final Task task) {
        return new SyncDispatchTask(listNode, task, baseConfig);
    }

    static Task buildTask(final BaseConfig baseConfig, final ListNode<EnterExitListener> listNode, final Task task) {
        return new AsyncDispatchTask(listNode, task, baseConfig);
    }

    /**
     * Builds the chain from the current listener list and runs it on the calling thread.
     * dispatchAsync does the same with the AsyncDispatchTask wrapper.
     */
    private void dispatchSync(final BaseConfig baseConfig, final Task task) {
        buildSyncTask(baseConfig, ListNode.fromList(this.listeners), task).run();
    }

    private void dispatchAsync(final BaseConfig baseConfig, final Task task) {
        buildTask(baseConfig, ListNode.fromList(this.listeners), task).run();
    }

    // The first refresh while staged refreshes the active state, the second one commits.
    void handleRefresh() {
        // With the bridge disabled, or nothing staged, refresh calls neither count nor commit.
        if (!this.context.getBridgeConfig().isEnabled()) {
            return;
        }
        if (!this.hasStagedState()) {
            return;
        }
        ++this.refreshCount;
        if (this.refreshCount == 2) {
            this.commit();
            if (!EventRecord.debugEnabled) {
                return;
            }
        }
        if (this.refreshCount != 1) {
            return;
        }
        this.activeState.refresh();
    }

    /**
     * The state switch happens under the lock. The restage and bridge push happen outside it, so
     * other synchronized calls can proceed meanwhile.
     */
    public void resetToStaged(final ExperimentConfig experimentConfig) {
        synchronized (this) {
            // Restarts handleRefresh's two-step cycle, so the next refresh refreshes and the one
            // after commits.
            this.refreshCount = 0;
            Logger.info(ConfigStore.TAG, ConfigStore.strings[2]);
            this.activeState = this.stagedState;
            // The staged state is refreshed and then cleared, so whatever it held is dropped once
            // it becomes active.
            this.activeState.refresh();
            this.activeState.clear();
        }
        // Restages with an empty category, a null alias and the force flag set.
        this.eventSender.restageAsync(experimentConfig, "", null, true);
        try {
            // Sends the config to the bridge as a plain map with the current checksum. A JSON
            // failure is logged and reported, but the switch to staged state already done above
            // stays in effect.
            if (this.jsBridge != null) this.jsBridge.call(ConfigStore.strings[3], this.checksum(), new Object[]{JsonUtils.toMap(experimentConfig.toJson())});
        }
        catch (JSONException ex) {
            Logger.warningAltTagThrowable(ConfigStore.TAG, ConfigStore.strings[4], ex);
            this.context.getErrorLog().report(DiagnosticEventType.CONFIG_ERROR, ex);
        }
    }

    /**
     * Refreshes whichever state is active, then makes baseState active, so hasStagedState() is
     * false afterwards. The restage and the bridge call run outside the lock.
     */
    public void commit() {
        BaseConfig rollout = null;
        ConfigResult configResult;
        synchronized (this) {
            this.activeState.refresh();
            this.activeState = this.baseState;
            configResult = this.activeState.getResult();
            if (configResult != null) {
                rollout = configResult.getRollout();
            }
        }
        // configResult is non-null here, because rollout is only set when a result exists.
        if (rollout instanceof ExperimentConfig) {
            this.eventSender.restageAsync((ExperimentConfig) rollout, configResult.getCategory(), configResult.getAlias(), true);
        }
        // A single null argument tells the bridge there is no staged config any more.
        if (this.jsBridge != null) this.jsBridge.call(ConfigStore.strings[15], this.checksum(), new Object[]{null});
    }

    /**
     * A null map means leave staging through commit(). Otherwise the map is parsed as an
     * ExperimentConfig and staged via resetToStaged.
     */
    public void loadFromMap(final Map<Object, Object> map) {
        if (map == null) {
            this.commit();
            if (!EventRecord.debugEnabled) {
                return;
            }
        }
        ExperimentConfig fromJson = null;
        try {
            fromJson = ExperimentConfig.fromJson(JsonUtils.toJsonObject(map), this.context);
        }
        catch (JSONException ex) {
            // On a parse failure, the error is logged and reported, fromJson stays null, and no
            // state changes.
            Logger.warningAltTagThrowable(ConfigStore.TAG, ConfigStore.strings[9], ex);
            this.context.getErrorLog().report(DiagnosticEventType.CONFIG_ERROR, ex);
        }
        if (fromJson != null) {
            this.resetToStaged(fromJson);
        }
    }

    /**
     * Builds a result marked as staged. The full listener dispatch is used only when forced or
     * when isNewer says the result differs from the active one. Otherwise it just replaces the
     * active result and runs the task.
     */
    synchronized void stageUpdate(final ExperimentConfig experimentConfig, final String environmentName, final String contextUrlPrefix, final boolean force, final ConfigUpdate configUpdate, final Set<Long> ids, final boolean processVariants, final EvaluationContext evaluationContext, final Task task) {
        final ConfigResult current = this.activeState.getResult();
        final ConfigResult configResult = new ConfigResult(this.deviceId, environmentName, contextUrlPrefix, this.context.getRuntime().getAppVersion(), this.context.getRuntime().getSdkVersion(), experimentConfig, ids, ArgChecker.current(), true);
        if (force || isNewer(current, configResult)) {
            final int revision = experimentConfig.getRevision();
            // The revision is captured before dispatch, so StagedUpdateTask can compare against it
            // when it runs.
            this.dispatchSync(experimentConfig, new StagedUpdateTask(this, revision, configResult, experimentConfig, configUpdate, ids, processVariants, evaluationContext, task));
        }
        else {
            this.activeState.setResult(configResult);
            if (task != null) {
                task.run();
            }
        }
    }

    /**
     * Turns each named ConditionSet into a JSON-derived map for the bridge. parseStates does the
     * reverse.
     */
    private static Map<String, Map<Object, Object>> serializeStates(final Map<String, ConditionSet> map) {
        final Map<String, Map<Object, Object>> hashMap = new HashMap<>();
        for (final Map.Entry<String, ConditionSet> entry : map.entrySet()) {
            hashMap.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
            if (EventRecord.debugEnabled) {
                break;
            }
        }
        return hashMap;
    }

    private Map<String, ConditionSet> parseStates(final Map<String, Map<Object, Object>> map) throws JSONException {
        final HashMap<String, ConditionSet> hashMap = new HashMap<>();
        for (final Map.Entry<String, Map<Object, Object>> entry : map.entrySet()) {
            try {
                hashMap.put(entry.getKey(), (ConditionSet) DebugFlags.fromJson(JsonUtils.toJsonObject(entry.getValue()), this.context));
            }
            catch (ClassCastException ex) {
                // A wrong type from DebugFlags.fromJson is rethrown as JSONException, so callers
                // handle a single failure type.
                throw new JSONException(ex.getMessage());
            }
            if (EventRecord.debugEnabled) {
                break;
            }
        }
        return hashMap;
    }

    // Bound to the JS bridge in the constructor.
    private synchronized void loadFromBridge(final Map<Object, Object> map, final Map<String, Map<Object, Object>> states, final Map<String, Map<Object, Object>> targetingStates, final Map<String, Long> keyIds, final Set<Long> ids, final Set<String> keys, final List<Object> list) {
        // Builds a snapshot from data sent by the bridge and announces it as a bridge change.
        // Unlike applySnapshot, it does not call back into the bridge.
        try {
            final ConfigSnapshot snapshot = this.snapshot;
            // If any part fails to parse, the exception is thrown before assignment, so the
            // previous snapshot stays in place.
            this.snapshot = new ConfigSnapshot(ConfigResult.fromJson(JsonUtils.toJsonObject(map), this.context), this.parseStates(states), this.parseStates(targetingStates), keyIds, ids, keys, ViewChangeSet.listFromJson(JsonUtils.toJsonArray(list)));
            this.notifyChange(snapshot, this.snapshot, ChangeSource.BRIDGE);
        }
        catch (JSONException ex) {
            Logger.warningAltTagThrowable(ConfigStore.TAG, ConfigStore.strings[1], ex);
            this.context.getErrorLog().report(DiagnosticEventType.CONFIG_ERROR, ex);
        }
        catch (ConfigException ex2) {
            Logger.warningAltTagThrowable(ConfigStore.TAG, ConfigStore.strings[0], ex2);
            this.context.getErrorLog().report(DiagnosticEventType.CONFIG_ERROR, ex2);
        }
    }

    /**
     * Replaces the snapshot, notifies observers as a local change, then sends the same data to the
     * bridge. The checksum is taken after the assignment, so it describes the new snapshot.
     */
    private synchronized void applySnapshot(final ConfigResult configResult, final Map<String, ConditionSet> states, final Map<String, ConditionSet> targetingStates, final Map<String, Long> keyIds, final Set<Long> ids, final Set<String> keys, final List<ViewChangeSet> list) {
        final ConfigSnapshot snapshot = this.snapshot;
        this.snapshot = new ConfigSnapshot(configResult, states, targetingStates, keyIds, ids, keys, list);
        this.notifyChange(snapshot, this.snapshot, ChangeSource.LOCAL);
        try {
            if (this.jsBridge != null) this.jsBridge.call(ConfigStore.strings[6], this.checksum(), new Object[]{JsonUtils.toMap(configResult.toJson()), serializeStates(states), serializeStates(targetingStates), keyIds, ids, keys, JsonUtils.toList(ViewChangeSet.toJsonArray(list))});
        }
        catch (JSONException ex) {
            Logger.warningAltTagThrowable(ConfigStore.TAG, ConfigStore.strings[7], ex);
            this.context.getErrorLog().report(DiagnosticEventType.CONFIG_ERROR, ex);
        }
    }

    /**
     * Evaluates an ExperimentConfig against the device context. The sampler's samples, the
     * reporter's groups and the config revision as bucket enrich the context. Visitors then fill
     * the output maps and sets. The results become the new snapshot, and a ConfigUpdate of
     * activated and leftover variants is posted to the main thread.
     */
    synchronized void processUpdate(final ExperimentConfig experimentConfig, final ConfigUpdate configUpdate, final ConfigResult result, final Set<Long> ids, final boolean force, final EvaluationContext evaluationContext) {
        final List<VariantData> remaining = new ArrayList<>(configUpdate.getItems());
        final Map<Long, VariantData> variants = configUpdate.getVariants();
        // Sampling must run before the context is built, because getSamples() is read right after.
        this.sampler.sample(experimentConfig.getConditions(), evaluationContext);
        final EvaluationContext withFlags = evaluationContext.withFlags(this.sampler.getSamples()).withGroups(this.reporter.getGroups()).withBucket(experimentConfig.getRevision());
        final HashMap<String, ConditionSet> states = new HashMap<>();
        final HashMap<String, ConditionSet> targetingStates = new HashMap<>();
        final HashMap<String, Long> keyIds = new HashMap<>();
        final Map<Long, VariantData> activeVariants = new HashMap<>();
        final HashSet<Long> experimentIds = new HashSet<>();
        new HashSet<>();
        final ArrayList<ViewChangeSet> changes = new ArrayList<>();
        final ExperimentRegistry registry = ExperimentRegistry.create();
        // targeted is true when the config has no targeting rules (null list) or every rule
        // evaluates to true.
        final boolean targeted = allMatch(experimentConfig.getTargetingRules(), withFlags);
        // Targeting states are rebuilt only on a full evaluation, meaning no id filter or a forced
        // update.
        if (ids.isEmpty() || force) {
            buildTargeting(experimentConfig, targetingStates, keyIds, changes, withFlags, this.context);
        }
        final Set<String> collectedKeys = collectKeys(experimentConfig, ids, withFlags);
        initTask(experimentConfig, variants, activeVariants, states, experimentIds, keyIds, changes, registry, ids, withFlags, this.clientId, this.sessionId, this.context);
        for (final ConditionalChange change : experimentConfig.getMappings()) {
            // A mapping applies when any sufficient rule is true, or when all its required rules
            // and the config's targeting rules hold. For example, sufficient rules evaluating to
            // false and null, required rules to true, and targeted true give an included change.
            if (anyMatches(change.getSufficientRules(), withFlags) || (allMatch(change.getRequiredRules(), withFlags) && targeted)) {
                changes.add(change.getChange());
            }
            if (EventRecord.debugEnabled) {
                break;
            }
        }
        // Variants that initTask did not activate are appended to the update's own items as
        // leftovers.
        for (final Map.Entry<Long, VariantData> entry : variants.entrySet()) {
            if (!activeVariants.containsKey(entry.getKey())) {
                remaining.add(entry.getValue());
            }
            if (EventRecord.debugEnabled) {
                break;
            }
        }
        this.tracker.track(registry.getEntries());
        this.applySnapshot(result, states, targetingStates, keyIds, experimentIds, collectedKeys, changes);
        // The leftover list holds the original items plus the variants that were not activated.
        this.postResults(new ConfigUpdate(activeVariants, remaining, -1L));
        Logger.verboseAltTag(ConfigStore.TAG, ConfigStore.strings[16] + collectedKeys);
        Logger.infoAltTag(ConfigStore.TAG, ConfigStore.strings[17]);
    }

    /**
     * A null evaluation counts as no match, and an empty list gives false. Rules evaluating to
     * null and then true give true.
     */
    private static boolean anyMatches(final List<TargetingRule> list, final EvaluationContext evaluationContext) {
        for (final TargetingRule targetingRule : list) {
            final Boolean evaluate = targetingRule.evaluate(evaluationContext);
            if (evaluate != null && evaluate) {
                return true;
            }
            if (EventRecord.debugEnabled) {
                break;
            }
        }
        return false;
    }

    /**
     * A null list counts as a match, as does an empty list. A null evaluation counts as a failure,
     * so rules evaluating to true and then null give false.
     */
    private static boolean allMatch(final List<TargetingRule> list, final EvaluationContext evaluationContext) {
        if (list == null) {
            return true;
        }
        for (final TargetingRule targetingRule : list) {
            final Boolean evaluate = targetingRule.evaluate(evaluationContext);
            if (evaluate == null || !evaluate) {
                return false;
            }
            if (EventRecord.debugEnabled) {
                break;
            }
        }
        return true;
    }

    /**
     * Two visitors share one KeyCollectorState. The id filter limits the walk to the given ids and
     * the resolver applies the context. The keys they collect are returned.
     */
    private static Set<String> collectKeys(final ExperimentConfig experimentConfig, final Set<Long> ids, final EvaluationContext evaluationContext) {
        final KeyCollectorState keyCollectorState = new KeyCollectorState();
        final IdSetFilter idSetFilter = new IdSetFilter(ids);
        keyCollectorState.idSetFilter = idSetFilter;
        final SettingsResolver settingsResolver = new SettingsResolver(evaluationContext);
        keyCollectorState.settingsResolver = settingsResolver;
        final Collector collector = new Collector(keyCollectorState);
        collector.add(idSetFilter);
        collector.add(settingsResolver);
        experimentConfig.accept(collector);
        return keyCollectorState.keys;
    }

    /**
     * Wires a visitor graph whose results land in the maps, sets and lists passed in. The field
     * assignments after construction set up cross-references the visitors need, so they must all
     * happen before experimentConfig.accept runs the walk.
     */
    private static void initTask(final ExperimentConfig experimentConfig, final Map<Long, VariantData> variants, final Map<Long, VariantData> activeVariants, final Map<String, ConditionSet> states, final Set<Long> experimentIds, final Map<String, Long> keyIds, final List<ViewChangeSet> changes, final ExperimentRegistry experimentRegistry, final Set<Long> ids, final EvaluationContext evaluationContext, final String clientId, final String sessionId, final ConfigContext configContext) {
        final RuleSetBuilder ruleSetBuilder = new RuleSetBuilder(variants, activeVariants, experimentIds, states, keyIds, changes, configContext);
        final NodeFilter nodeFilter = new NodeFilter();
        final ComponentRegistry componentRegistry = new ComponentRegistry(experimentRegistry);
        // Nodes pass through NodeFilter first, then reach both the rule set builder and the
        // component registry.
        final CompositeNode root = new CompositeNode(nodeFilter, new CompositeNode(ruleSetBuilder, componentRegistry));
        final SettingsResolver settingsResolver = new SettingsResolver(evaluationContext);
        final FlagSource flagSource = new FlagSource();
        final ActivationStateStack stateStack = new ActivationStateStack();
        final IdSetFilter idSetFilter = new IdSetFilter(ids);
        final ValueResolver valueResolver = new ValueResolver();
        final RuleEvaluator ruleEvaluator = new RuleEvaluator(clientId, sessionId, root);
        ruleEvaluator.add(settingsResolver);
        ruleEvaluator.add(idSetFilter);
        ruleEvaluator.add(flagSource);
        ruleEvaluator.add(stateStack);
        ruleEvaluator.add(valueResolver);
        stateStack.flagSource = flagSource;
        stateStack.stateSource = settingsResolver;
        stateStack.configSource = idSetFilter;
        flagSource.evaluator = ruleEvaluator;
        nodeFilter.settingsResolver = settingsResolver;
        nodeFilter.idSetFilter = idSetFilter;
        nodeFilter.stateStack = stateStack;
        componentRegistry.stateStack = stateStack;
        ruleSetBuilder.valueResolver = valueResolver;
        ruleSetBuilder.stateStack = stateStack;
        experimentConfig.accept(ruleEvaluator);
    }

    /**
     * Fills the targeting map, key ids and view changes from the config's targeting data, with
     * settings resolved against the given context.
     */
    private static void buildTargeting(final ExperimentConfig experimentConfig, final Map<String, ConditionSet> map, final Map<String, Long> keyIds, final List<ViewChangeSet> list, final EvaluationContext evaluationContext, final ConfigContext configContext) {
        final ConditionBuilder conditionBuilder = new ConditionBuilder(map, keyIds, list, configContext);
        final IdentityConverter identityConverter = new IdentityConverter();
        conditionBuilder.identityConverter = identityConverter;
        final SettingsResolver settingsResolver = new SettingsResolver(evaluationContext);
        conditionBuilder.settingsResolver = settingsResolver;
        experimentConfig.accept(new TargetingBuilder(conditionBuilder).add(settingsResolver).add(identityConverter));
    }

    /**
     * True when there is no current result, the revision is higher, the current rollout is not an
     * ExperimentConfig, or the category or name differs. Current revision 7 against candidate 7
     * with the same category and name gives false. Candidate 8 gives true.
     */
    private static boolean isNewer(final ConfigResult current, final ConfigResult candidate) {
        return current == null || candidate.getRollout().getRevision() > current.getRollout().getRevision() || !(current.getRollout() instanceof ExperimentConfig) || !candidate.getCategory().equals(current.getCategory()) || !candidate.getName().equals(current.getName());
    }

    public synchronized void addObserver(final ConfigObserver configObserver) {
        this.observers.add(configObserver);
    }

    /**
     * Results reach PublishResultsTask on the main thread later. The bridge is told right away
     * with no arguments, only the checksum.
     */
    private synchronized void postResults(final ConfigUpdate configUpdate) {
        this.context.getRuntime().post(ThreadKind.MAIN, new PublishResultsTask(this, configUpdate));
        if (this.jsBridge != null) this.jsBridge.call(ConfigStore.strings[5], this.checksum(), new Object[0]);
    }

    /**
     * Defers ScheduleInitTask to the main thread.
     */
    private synchronized void scheduleInit() {
        this.context.getRuntime().post(ThreadKind.MAIN, new ScheduleInitTask(this));
    }

    /**
     * Observers are never called on the calling thread. NotifyChangeTask carries both snapshots to
     * the main thread.
     */
    private synchronized void notifyChange(final ConfigSnapshot previous, final ConfigSnapshot current, final ChangeSource changeSource) {
        this.context.getRuntime().post(ThreadKind.MAIN, new NotifyChangeTask(this, previous, current, changeSource));
    }

    final synchronized boolean hasStagedState() {
        return this.activeState != this.baseState;
    }

    public synchronized ConfigResult getActiveResult() {
        return this.activeState.getResult();
    }

    /**
     * Returns the snapshot's own id set when there is one, or an immutable empty set before any
     * snapshot exists.
     */
    public synchronized Set<Long> getActiveIds() {
        if (this.snapshot != null) {
            return this.snapshot.getExperimentIds();
        }
        return Collections.emptySet();
    }

    public synchronized ConfigSnapshot getSnapshot() {
        return this.snapshot;
    }

    static {
        // Fills an 18-slot string table, then sets strings and TAG together when the loop ends.
        // TAG is the class's simple name, not one of the table entries.
        final String[] decoded = new String[18];
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            final int current = state;
            final char[] chars = encoded.toCharArray();
            final int length = chars.length;
            int pos = 0;
            int phase;
            if (length == 1) {
                phase = 0;
            }
            else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    int at = pos;
                    while (true) {
                        final char ch = chars[at];
                        int key;
                        // Each character is XORed with a key chosen by its position modulo 5, so
                        // the keys repeat every five characters.
                        switch (pos % 5) {
                            case 0:
                                key = 19;
                                break;
                            case 1:
                                key = 110;
                                break;
                            case 2:
                                key = 24;
                                break;
                            case 3:
                                key = 124;
                                break;
                            default:
                                key = 47;
                                break;
                        }
                        chars[at] = (char) (ch ^ key);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    phase = 1;
                    continue;
                }
                if (length <= pos) {
                    final String value = new String(chars).intern();
                    decoded[index] = value;
                    // The loop stops after entry 16 is stored. Until then, each pass moves index
                    // and state forward and starts on the next encoded string.
                    if (current == 16) {
                        strings = decoded;
                        TAG = ConfigStore.class.getSimpleName();
                        break decode;
                    }
                    index = current + 2;
                    encoded = "";
                    state = current + 1;
                    continue decode;
                }
                phase = 0;
            }
        }
    }
}
