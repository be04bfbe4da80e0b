/*
 * Keeps per-activity, per-screen and per-object ScreenInfo metadata and lazily built ActionItem
 * binding lists in three ScopedCache maps, and reports those binding lists to the
 * ExperimentManager as locations are recorded or removed. The constructor builds the binding
 * registry and tree factory, registers the view modules, and hooks listeners from the lifecycle
 * source, messenger, experiment manager and change source back into this tracker. Most lookups
 * assert the worker thread through the ActivityTaskRunner, while lifecycle callbacks pass work to
 * it as tasks. Config responses become ViewChangeSet lists that go to the image cache together
 * with a versioned StyleApplyTask.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker {
    /**
     * Built once at class load by decode; methods pick entries by index, so their order must not
     * change.
     */
    static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    static final String tag = ViewTracker.class.getSimpleName();
    final ExperimentManager experimentManager;
    final EditorSession editorSession;

    final ViewTreeFactory treeFactory;
    
    ImageCache imageCache;
    
    ChangeSetMatch changeSetMatch;
    
    final ActivityTaskRunner executor;
    private final ScopedCache<Activity> activityMap;
    final ScopedCache<Object> objectMap;
    ScopedCache<ScreenKey> screenMap;
    /**
     * A WeakHashMap, so an entry does not by itself keep its key object reachable; each value is
     * the isActivityAllowed result computed when the object was attached.
     */
    final Map<Object, Boolean> visibilityMap;
    private ViewBindingRegistry registry;
    final boolean filterEnabled;
    private final ActionRunner actionRunner;
    private ListenerRegistry listenerRegistry;
    
    public static boolean debugMode;

    /** Decodes an entry of the XOR-encoded string table. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Each character is XORed with one of five keys chosen by its position modulo 5; XOR
            // undoes itself, so the same pass both encodes and decodes. The result is interned.
            switch (index % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static void initModules(ViewBindingRegistry registry_, ImageCache imageCache) {
        // Resources are read once from the image cache and shared by ResourceModule and
        // ImageModule; ImageModule and AppContextModule also get the cache itself.
        final Resources resources = imageCache.getResources();

        ResourceModule.register(registry_, resources);
        ImageModule.register(registry_, resources, imageCache);
        BaseViewModule.register(registry_);
        ScrollViewAdapter.registerScrollView(registry_);
        CommonViewModule.register(registry_);
        GravityModule.register(registry_);
        TextColorModule.register(registry_);
        NumberPickerBinder.register(registry_);
        AdditionalViewModule.register(registry_);
        OptionalViewModule.register(registry_);
        MaxLinesModule.register(registry_);
        AppContextModule.register(registry_, imageCache);
    }

    public ViewTracker(ClassLoader classLoader,
                       LifecycleSource lifecycleSource, RemoteMessenger messenger, final ConfigContext configContext, final ExperimentManager experimentManager,
                       final ActivityTaskRunner taskRunner, ImageCache imageCache,
                       boolean filterEnabled) {
        activityMap = new ScopedCache<>(true);
        objectMap = new ScopedCache<>(true);
        screenMap = new ScopedCache<>(false);
        visibilityMap = new WeakHashMap<>();
        // changeSetMatch supplies version ids in handleConfigResponse and is passed into every
        // ScreenInfo this tracker creates.
        changeSetMatch = ChangeSetMatch.create();

        executor = taskRunner;
        this.imageCache = imageCache;
        this.experimentManager = experimentManager;
        listenerRegistry = new ListenerRegistry(executor, configContext);
        listenerRegistry.addListener(new RegistryListener(this));

        // Create registry and collect all the modules.
        registry = new ViewBindingRegistry();
        actionRunner = new ActionRunner(this);
        // treeFactory needs registry, executor and actionRunner, so those exist first; setDelegate
        // then points the registry back at the factory before initModules fills it.
        treeFactory = new ViewTreeFactory(classLoader, registry, executor, actionRunner, configContext);

        this.filterEnabled = filterEnabled;

        registry.setDelegate(treeFactory);

        initModules(registry, imageCache);

        // editorSession must exist before imageCache.attach, which takes it as its argument.
        editorSession = new EditorSession(this, messenger, configContext.getState(), executor);

        // lifecycleSource and messenger may be null; their listeners, including the
        // ViewBindingListener below, are then skipped.
        if (lifecycleSource != null) {
            lifecycleSource.addListener(new ActivityStateForwarder(this));
        }
        if (messenger != null) {
            messenger.addListener(new EditorMessageListener(this));
        }
        
        imageCache.attach(editorSession);

        // Refreshes right away only when metadata is already present, and without fetching config,
        // unlike the refresh from onResume.
        if( experimentManager.getMetadata() != null )
            scheduleRefresh(false);

        experimentManager.addListener(new ExperimentListener(this));

        // FeatureFlags is checked once here, so listeners are added only if it is enabled at
        // construction time.
        if (FeatureFlags.isEnabled()) {
            if (lifecycleSource != null) {
                lifecycleSource.addListener(new ViewBindingListener(this));
            }
            treeFactory.getChangeSource().addListener(new ObjectChangeListener(this));
        }
        if (debugMode) {
            Task.flag = !Task.flag;
        }
    }

    void scheduleRefresh(final boolean fetchConfig) {
        // The ReapplyChangesTask gets this tracker and the flag: true from onResume, false from
        // the constructor.
        executor.runSynchronously(new ReapplyChangesTask(this, fetchConfig));
    }

    /**
     *  @return a JSONArray representing the view tracker metadata for the Activity and its screens.
     */
    public JSONArray collectActivityJson(Activity activity) {
        // The runner checks the activity and the worker thread before any cache is read.
        executor.checkActivity(activity);
        executor.checkWorkerThread();

        final JSONArray array = new JSONArray();
        
        // A filtered-out activity yields an empty array, never null; otherwise the activity's own
        // ScreenInfo comes first, created on demand, followed by the screenMap infos.
        if (!isActivityAllowed(activity)) {
            return array;
        }

        // root activity node and subnodes
        array.put(getOrCreateActivityInfo(activity).toJson());

        // child elements
        for (final ScreenInfo element : screenMap.getAllInfos()) {
            array.put(element.toJson());
            if (debugMode) {
                break;
            }
        }

        return array;
    }

    final ScreenInfo getOrCreateActivityInfo(Activity activity_) {
        executor.checkActivity(activity_);
        executor.checkWorkerThread();

        // One ScreenInfo per activity, created on first request; later calls return the cached
        // instance.
        ScreenInfo ret = activityMap.getInfo(activity_);
        if (ret == null) {
            ret = ScreenInfo.forActivity(activity_, changeSetMatch, treeFactory);
            activityMap.putInfo(activity_, ret);
        }
        return ret;
    }

    ScreenInfo getOrCreateScreenInfo(Activity activity_, ScreenKey screen_,
                                                View view_) {
        // Unlike the activity variant there is no activity check, and the cache key is the screen
        // alone, so activities sharing a ScreenKey share one info.
        executor.checkWorkerThread();

        ScreenInfo ret = screenMap.getInfo(screen_);
        if (ret == null) {
            ret = ScreenInfo.forView(screen_, activity_, view_, changeSetMatch, treeFactory);
            screenMap.putInfo(screen_, ret);
        }
        return ret;
    }

    ScreenInfo addFragmentNode(Object fragment_, View view_, final Integer version_) {
        executor.checkWorkerThread();
        // The location is recorded before the info lookup, so it is recorded even when the info
        // already exists; version_ matters only when the bindings or the info are first created.
        experimentManager.recordLocation(getViewBindings(fragment_, version_));

        ScreenInfo ret = objectMap.getInfo(fragment_);

        if (ret == null) {
            ret = ScreenInfo.forObject(fragment_, view_, version_, changeSetMatch, treeFactory);
            objectMap.putInfo(fragment_, ret);
        }
        return ret;
    }

    List<ActionItem> getActivityBindings(Activity activity_) {
        executor.checkActivity(activity_);
        executor.checkWorkerThread();

        // Bindings are built once per activity; later calls return the same list instance, which
        // is what onActivityStopped later hands to removeLocation.
        List<ActionItem> bindings = activityMap.getBindings(activity_);
        if (bindings != null) {
            return bindings;
        }

        final ActionItem bindingRules = BindingFactory.create(strings[4], activity_.getClass(), null);

        bindings = new ComponentList(this, bindingRules);

        activityMap.putBindings(activity_, bindings);
        return bindings;
    }

    List<ActionItem> getScreenBindings(Activity activity_, ScreenKey screen_) {
        executor.checkWorkerThread();

        List<ActionItem> bindings = screenMap.getBindings(screen_);
        if (bindings != null) {
            return bindings;
        }

        // Screen bindings are keyed on the screen value's class plus the host activity's class,
        // with a different table entry.
        final ActionItem bindingRules = BindingFactory.create(strings[0], screen_.getValue().getClass(), activity_.getClass());

        bindings = new ComponentList(this, bindingRules);

        screenMap.putBindings(screen_, bindings);
        return bindings;
    }

    private List<ActionItem> getViewBindings(Object object_, final Integer version_) {
        executor.checkWorkerThread();

        List<ActionItem> bindings = objectMap.getBindings(object_);
        if (bindings != null) {
            return bindings;
        }

        // A null version, as passed by applyTrackers, goes through to createVersioned unchanged.
        final ActionItem bindingRules = BindingFactory.createVersioned(strings[5], object_.getClass(), null, version_);

        bindings = new ComponentList(this, bindingRules);

        objectMap.putBindings(object_, bindings);
        return bindings;
    }

    public List<Object> getActiveScreens() {
        // A new list, so callers can change it without touching screenMap.
        final List<Object> ret = new ArrayList<>();

        for (final ScreenKey screen : screenMap.getKeys()) {
            ret.add(screen.getValue());
            if (debugMode) {
                break;
            }
        }
        return ret;
    }

    final List<ScreenInfo> getAllViewInfos() {
        // Infos from the activity, screen and object caches, in that order, copied into a fresh
        // list.
        final List<ScreenInfo> ret = new ArrayList<>();
        ret.addAll(activityMap.getAllInfos());
        ret.addAll(screenMap.getAllInfos());
        ret.addAll(objectMap.getAllInfos());
        return ret;
    }
    
    
    /*package*/ final void onResume() {
        // Must run on the main thread; refreshes with fetchConfig true.
        executor.checkMainThread();
        scheduleRefresh(true);
    }

    /*package*/ final void onPause() {
        // Queued on the activity rather than run inline.
        executor.runOnActivity(new RefreshTask(this));
    }
    
    void handleConfigResponse(Activity activity, JSONObject configResponseJson) {
        executor.checkActivity(activity);
        executor.checkWorkerThread();
        
        // optString gives empty text when the identifier is absent, so this step never throws.
        editorSession.setIdentifier(configResponseJson.optString(strings[3]));
        try {
            // getJSONArray throws JSONException when the key is absent or not an array; that is
            // logged at info level and no change sets are loaded, but editorSession.refresh below
            // still runs.
            List<ViewChangeSet> list = ViewChangeSet.listFromJson(configResponseJson.getJSONArray(strings[2]));
            // Each response draws a new id from changeSetMatch, and the StyleApplyTask carries
            // that id and the list into imageCache.load.
            final Integer taskVersion = changeSetMatch.nextId();

            imageCache.load(list, new StyleApplyTask(this, taskVersion, list));
        } catch (JSONException e) {
            Logger.infoAltTagThrowable(tag, strings[1], e);
        }
        editorSession.refresh();
    }
    
    void handleMessage(final JSONObject jsonObject) {
        editorSession.update(jsonObject);
    }

    void pushForegroundView( final ScreenInfo info_, final View view_ ) {
        executor.checkWorkerThread();

        // Each call adds new layout and scroll listener objects; nothing in this class removes
        // them.
        final ViewTreeObserver observer = view_.getViewTreeObserver();
        if( null != observer ) {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }

        // info_ may be null, in which case only the listeners and the refresh happen.
        if( info_ != null ) {
            info_.updateConfig(changeSetMatch);
        }
        
        editorSession.refresh();
    }

    final void flushPending() {
        editorSession.refresh();
    }

    /*package*/ final void onActivityStarted(final Activity activity) {
        // The runner's onResume is called before ResumeTask is queued, so the runner has been told
        // about the activity first.
        executor.onResume(activity);

        executor.run( new ResumeTask(this) );
    }

    /*package*/ final void onActivityStopped(final Activity activity) {
        // Removes the location only if bindings were already created; the cached info and bindings
        // stay in activityMap.
        final List<ActionItem> bindings = activityMap.getBindings(activity);

        if (bindings != null) {
            experimentManager.removeLocation(bindings);
        }
    }

    /*package*/ final void onActivityDestroyed(final Activity activity) {
        executor.onPause(activity);
    }

    void onFragmentAttached(final Object object, final Activity activity) {
        // Computed once at attach time; the stored value is not recomputed later.
        visibilityMap.put(object, isActivityAllowed( activity));
    }

    /** The fragment's view was destroyed: it is no longer a location and its views get their values back. */
    void onRemove(final Object object) {
        final List<ActionItem> bindings = objectMap.getBindings(object);
        // removePopup runs even when the object never had bindings.
        if (bindings != null) {
            experimentManager.removeLocation(bindings);
        }
        objectMap.removePopup(object);
    }

    void onDetach(final Object object) {
        visibilityMap.remove(object);
    }

    /** A fragment whose views are not tracked is still recorded as a location. */
    void applyTrackers(final Object object) {
        // If addFragmentNode built the bindings first they are reused; otherwise they are created
        // here without a version.
        experimentManager.recordLocation(getViewBindings(object, null));
    }

    void onObjectHidden(final Object object) {
        final List<ActionItem> bindings = objectMap.getBindings(object);

        // Records existing bindings as a location when the object is hidden; nothing happens if
        // they were never built.
        if (bindings != null) {
            experimentManager.recordLocation( bindings);
        }
    }

    /*package*/ final void onViewUpdated( final Object object, final View view, final Integer version ) {
        // Queued on the activity; FragmentVisibilityTask gets the object, view and version.
        executor.runOnActivity( new FragmentVisibilityTask(this, object, view, version) );
    }

    void onObjectShown(final Object object) {
        final List<ActionItem> bindings = objectMap.getBindings(object);

        // Removes existing bindings from the locations when the object is shown; the bindings stay
        // cached.
        if (bindings != null) {
            experimentManager.removeLocation( bindings);
        }
    }

    private void onScreenViewAttached( final ScreenKey screen, final View view ) {
        executor.run( new ScreenViewTask( this, screen, view ) );
    }

    private void onScreenRemoved(final ScreenKey screen_) {
        final List<ActionItem> bindings = screenMap.getBindings(screen_);

        if (bindings != null) {
            experimentManager.removeLocation( bindings );
        }

        executor.run( new PopupDismissCallback( this, screen_ ) );
    }

    boolean isActivityAllowed( final Activity activity_ ) {
        // Every activity passes when filtering is off; otherwise only those DeviceUtils reports as
        // explicitly enabled.
        return !filterEnabled || DeviceUtils.isExplicitlyEnabled(activity_);
    }
}
