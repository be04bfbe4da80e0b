/*
 * Mirrors one Android view as a node in a tree, holding the view only weakly and linking to a
 * parent container and to child nodes built by a ViewTreeFactory. A node's state comes from
 * resolving an action that describes its view against the parent's state. Applying that state
 * first updates the children, then runs the state's mutation actions, keeps its rules and posts a
 * task that watches the view. Values kept in valueCache are written back on revert and are
 * reported beside the live values in JSON snapshots. The isApplying flag and the pendingKeys set
 * stop property-change callbacks from re-entering while values are being written or handled.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTreeNode implements MethodTracker {
    // Encoded string table, decoded once when the class is loaded
    static final String[] strings = new String[26];

    static {
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    static final String logTag = ViewTreeNode.class.getSimpleName();

    /**
     * Held weakly so the node does not keep a detached view alive; each method here that reads it
     * returns early or returns something empty once it has been collected.
     */
    private final WeakReference<View> viewRef;
    private NodeContainer parentNode;
    private Integer viewIndex;
    /**
     * Version of the last applied state; stays null until applyState has run to its end.
     */
    private Integer stateVersion = null;
    ChangeSetMatch currentState;
    /**
     * Maps each property binding to a kept value; restoreValues writes these values back, and
     * snapshots report them in place of the live values.
     */
    Map<PropertyBinding<?, ?, ?>, Object> valueCache;
    private List<RuleEntry> ruleEntries;
    /**
     * True while this node writes property values, so change callbacks caused by those writes are
     * ignored.
     */
    boolean isApplying;
    /**
     * Bindings whose change callback is being handled right now; a nested callback for the same
     * binding returns at once.
     */
    private Set<PropertyBinding<?, ?, ?>> pendingKeys;
    private final ActivityTaskRunner scheduler;
    final ViewBindingRegistry snapshotProvider;
    private final ViewTreeFactory treeFactory;
    private final ActionRunner actionRunner;
    /**
     * Set by flush; a frozen node keeps its parent and index and skips reverts that don't come
     * from the root.
     */
    private boolean frozen;

    private List<MethodTracker> childNodes;

    /**
     * XORs each char with a key chosen by its position modulo 5 and interns the result; running it
     * twice gives back the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 121;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Starts with an empty state, empty caches and no children; the binding registry, the task
     * runner and the action runner are each fetched once from the factory.
     */
    public ViewTreeNode(final View view, NodeContainer parentNode, Integer viewIndex, ViewTreeFactory treeFactory) {
        int flag = ViewTreeFactory.flag;
        this.frozen = false;
        this.stateVersion = null;
        this.ruleEntries = new ArrayList<RuleEntry>();
        this.isApplying = false;
        this.pendingKeys = new HashSet<PropertyBinding<?, ?, ?>>();
        
        this.viewRef = new WeakReference<View>(view);
        this.parentNode = parentNode;
        this.viewIndex = viewIndex;
        this.valueCache = new HashMap<PropertyBinding<?, ?, ?>, Object>();
        this.treeFactory = treeFactory;
        this.snapshotProvider = treeFactory.getBindingRegistry();
        this.scheduler = treeFactory.getTaskRunner();
        this.actionRunner = treeFactory.getActionRunner();
        this.childNodes = new ArrayList<MethodTracker>();
        this.currentState = ChangeSetMatch.empty();
        if (flag != 0)
        FakeChange.flag = !FakeChange.flag;
    }

    /**
     * Applies the current state before rebuilding the children, so that pass still reaches the old
     * child list and the new children are created only afterwards.
     */
    @Override
    public void begin() {
        end();
        this.childNodes = collectChildren();
    }

    /**
     * Recomputes the state even when the node is frozen; in that case the old parent and index
     * stay and are used.
     */
    @Override
    public void setParent(NodeContainer parentNode, Integer viewIndex) {
        if (!frozen) {
            this.parentNode = parentNode;
            this.viewIndex = viewIndex;
        }
        end();
    }

    @Override
    public void flush() {
        frozen = true;
    }

    
    /**
     * Builds an action for this view from its class and viewIndex and lets the parent's state
     * resolve it, so parentNode must be set once the view is alive.
     */
    private ChangeSetMatch computeState() {
        final View view = viewRef.get();
        if (view == null) { return ChangeSetMatch.empty(); }

        final ActionItem input = createViewAction(view);
        final ViewStateRequest context = new ViewStateRequest(snapshotProvider, view, valueCache);

        return parentNode.getState().resolve(input, context);
    }

    
    @Override
    public void end() {
        applyState(computeState());
    }

    /**
     * Returns only when both the old and new states are empty; applying the same non-empty state
     * again reruns all of its mutations.
     */
    private void applyState(ChangeSetMatch state) {
        if (this.currentState.isEmpty() && state.isEmpty()) { return; }

        int flag = ViewTreeFactory.flag;

        FileLogger.logFieldWithStack(strings[9] + viewIndex + strings[10] + this.currentState.getMutations().size(),
                viewRef.get());

        // Assigned before the children are ended, because each child's computeState reads this
        // node's state through getState.
        this.currentState = state;

        for (final MethodTracker container : childNodes) {
            container.end();
            if (flag != 0)
            break;
        }

        for (final Mutation mutation : this.currentState.getMutations()) {
            FileLogger.logField(strings[11], mutation);
            actionRunner.run(mutation.getAction());
            if (flag != 0)
            break;
        }

        // Rules are replaced rather than merged, so resume and reset see only the rules of the
        // latest state.
        ruleEntries = this.currentState.getRules();

        attachListeners();
        stateVersion = state.getVersion();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return snapshotJson();
    }

    
    /**
     * Keeps only the children the factory accepts but passes each child's position among all
     * children: with three children and the middle one rejected, the nodes get indices 0 and 2. A
     * nonzero ViewTreeFactory.flag instead adds the first child without checking and stops there.
     */
    protected List<MethodTracker> collectChildren() {
        List<MethodTracker> containers = new ArrayList<MethodTracker>();
        View view = viewRef.get();
        if (view == null) { return containers; }

        int flag = ViewTreeFactory.flag;

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (treeFactory.accepts(viewGroup.getChildAt(i)) || flag != 0) {
                    containers.add(treeFactory.createNode(viewGroup.getChildAt(i), this, i));
                }
                if (flag != 0)
                break;
            }
        }

        return containers;
    }

    
    
    /**
     * Replaces the child list first, then gathers every node under the new children, so each old
     * child can tell whether it is still part of the tree.
     */
    @Override
    public void pause() {
        int flag = ViewTreeFactory.flag;
        List<MethodTracker> oldChildNodes = childNodes;
        childNodes = collectChildren();
        HashSet<NodeContainer> nodes = new HashSet<NodeContainer>();
        collectNodes(nodes);

        // Children that are no longer in the tree get their original values back
        for (final MethodTracker container : oldChildNodes) {
            container.revert(false, nodes);
            if (flag != 0)
            break;
        }
    }

    /**
     * Adds descendants depth-first, each one before its own children; this node itself is not
     * added, and the set drops duplicates.
     */
    @Override
    public void collectNodes(Set<NodeContainer> nodes) {
        int flag = ViewTreeFactory.flag;
        for (final NodeContainer container : childNodes) {
            nodes.add(container);
            container.collectNodes(nodes);
            if (flag != 0)
            break;
        }
    }

    /**
     * Asks the scheduler to prepare before reading the view; a collected view yields an empty
     * object, and its children are not visited.
     */
    private JSONObject snapshotJson() throws JSONException {
        int flag = ViewTreeFactory.flag;

        scheduler.prepareSnapshot();

        View currentView = viewRef.get();
        if (currentView == null) { return new JSONObject(); }

        JSONObject snapshot = viewToJson(currentView);
        JSONArray snapshotProperties = snapshotProvider.collectBindingData(currentView);

        applyValues(currentView, snapshotProperties);
        if (snapshotProperties.length() == 0) {
            Logger.verboseAltTag(logTag, strings[3] + currentView.getClass().getName());
        }

        JSONArray children = new JSONArray();
        for (NodeContainer child : childNodes) {
            children.put(child.toJson());
            if (flag != 0)
            break;
        }

        snapshot.put(strings[4], children);
        snapshot.put(strings[2], snapshotProperties);

        return snapshot;
    }

    
    /**
     * Adds a value to each property entry, taken from valueCache when the binding is cached and
     * copied from the entry's own value field otherwise; the entries are changed in place.
     */
    private void applyValues(View view, JSONArray properties) throws JSONException {
        int flag = ViewTreeFactory.flag;
        for (int i = 0; i < properties.length(); i++) {
            JSONObject property = properties.getJSONObject(i);
            PropertyBinding<?, ?, ?> propertyBinding =
                    snapshotProvider.find(view, property.getString(strings[23]));

            Object cachedValue;
            // containsKey is used instead of a null check on get, so a cached null still counts as
            // cached.
            if (valueCache.containsKey(propertyBinding)) {
                cachedValue = valueCache.get(propertyBinding);
                if (flag != 0)
                cachedValue = property.get(strings[22]);
            } else {
                cachedValue = property.get(strings[22]);
            }

            property.put(strings[24], cachedValue);
            if (flag != 0)
            break;
        }
    }

    @Override
    public ChangeSetMatch getState() {
        return currentState;
    }

    protected ActionItem createViewAction(View view) {
        return ActionFactory.create(view.getClass(), strings[5], viewIndex);
    }

    /**
     * Builds the path from the root: the parent's list with this view's action appended, which
     * needs the parent to return a modifiable list. A collected view gives an empty list.
     */
    @Override
    public List<ActionItem> collectActions() {
        final View view = viewRef.get();

        if (view == null) { return new ArrayList<ActionItem>(); }

        final List<ActionItem> actions = parentNode.collectActions();
        actions.add(createViewAction(view));

        return actions;
    }

    /**
     * Left and top are shifted by the offset from ViewGeometry.screenOffset, while width and
     * height are the view's own values.
     */
    private JSONObject viewToJson(View view) throws JSONException {
        Point paddingOffset = ViewGeometry.screenOffset(view);

        JSONObject viewJson = new JSONObject();
        viewJson.put(strings[17], view.getLeft() + paddingOffset.x);
        viewJson.put(strings[16], view.getClass().getName());
        viewJson.put(strings[19], ActionItem.toJsonArray(collectActions()));
        viewJson.put(strings[18], clickableEvents(view));
        viewJson.put(strings[13], scrollJson(view));
        viewJson.put(strings[15], view.getWidth());
        viewJson.put(strings[21], view.getTop() + paddingOffset.y);
        viewJson.put(strings[12], view.getHeight());
        viewJson.put(strings[14], ViewGeometry.describe(view));

        if (view instanceof ViewGroup) {
            viewJson.put(strings[20], ChildIndexer.indexChildren((ViewGroup) view));
        }

        return viewJson;
    }

    private JSONObject scrollJson(final View view) throws JSONException {
        return new ScrollOffsetJson(this, view);
    }

    /**
     * Holds a single event name when the view is clickable and is empty otherwise.
     */
    protected JSONArray clickableEvents(final View view) {
        JSONArray array = new JSONArray();
        if (view.isClickable()) {
            array.put(strings[8]);
        }
        return array;
    }

    /**
     * Frozen nodes ignore reverts that don't come from the root. Nodes missing from fullPath
     * restore their cached values, and the children are always reverted with inTreeOfRoot false,
     * even when this node stays.
     */
    @Override
    public void revert(boolean inTreeOfRoot, Set<NodeContainer> fullPath) {
        int flag = ViewTreeFactory.flag;

        if (frozen && !inTreeOfRoot) { return; }

        
        
        if (!fullPath.contains(this)) {
            applyEmptyValues();
        }

        for (NodeContainer childNode : childNodes) {
            childNode.revert(false, fullPath);
            if (flag != 0)
            break;
        }
    }

    private void applyEmptyValues() {
        restoreValues(Collections.<PropertyBinding>emptySet());
    }

    
    /**
     * Writes each cached value back unless its binding is in ignoredKeys, and skips the write when
     * the live value already equals the cached one under JsonUtils.jsonEquals. If reading the live
     * value fails, isDifferent stays true, so the cached value is written anyway. isApplying is
     * saved and restored in finally, so nested calls and the early return keep the caller's
     * setting.
     */
    void restoreValues(Collection<PropertyBinding> ignoredKeys) {
        scheduler.prepareRestore();
        View view = viewRef.get();
        if (view == null) { return; }

        boolean wasApplying = this.isApplying;
        this.isApplying = true;

        try {
            int flag = ViewTreeFactory.flag;

            if (valueCache.isEmpty()) { return; }

            for (Map.Entry<PropertyBinding<?, ?, ?>, Object> entry : valueCache.entrySet()) {
                PropertyBinding propertyBinding = entry.getKey();
                if (ignoredKeys.contains(propertyBinding) && flag == 0) continue;

                boolean isDifferent = true;
                try {
                    Object oldValue = propertyBinding.get(view);
                    Object newValue = entry.getValue();
                    isDifferent = !JsonUtils.jsonEquals(oldValue, newValue);
                } catch (PropertyException e) {
                    Logger.warningThrowable(logTag, strings[0] + propertyBinding.getName(), e);
                } catch (JSONException e) {
                    Logger.warningThrowable(logTag, strings[1] + propertyBinding.getName(), e);
                }

                if (isDifferent) {
                    propertyBinding.set(view, entry.getValue());
                }
                if (flag != 0)
                break;
            }
        } finally {
            this.isApplying = wasApplying;
        }
    }

    /**
     * Must run on the main thread, and acts only for bindings already in valueCache; the update
     * runs synchronously through the scheduler.
     */
    private void onValueChanged(final PropertyBinding propertyBinding) {
        if (!DeviceUtils.isMainThread()) {
            throw new IllegalStateException(strings[25]);
        }

        if (!valueCache.containsKey(propertyBinding)) { return; }

        View view = viewRef.get();
        if (view == null) { return; }

        scheduler.runSynchronously(new ValueTask(this, propertyBinding, view));
    }

    /**
     * Posts a ViewBindingTask for the view through the scheduler; nothing is posted once the view
     * is gone.
     */
    private void attachListeners() {
        final View view = viewRef.get();
        if (view == null) { return; }

        this.scheduler.post(view, new ViewBindingTask(this, view));
    }

    /**
     * Ignores changes made while this node is applying values, and nested repeats for the same
     * binding. Otherwise it handles the change and resolves the state again through end. The
     * binding leaves pendingKeys in finally, even when handling throws.
     */
    @Override
    public void onPropertyChanged(PropertyBinding changedProperty, Method changedMethod) {
        if (isApplying || pendingKeys.contains(changedProperty)) { return; }

        try {
            pendingKeys.add(changedProperty);
            if (BuildConfig.recordCalls) {
                MethodRecorder.record(changedProperty, changedMethod);
            }
            onValueChanged(changedProperty);
            end();
        } finally {
            pendingKeys.remove(changedProperty);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    /**
     * Runs the action of each stored rule whose trigger equals one fixed name; the rules come from
     * the last applied state.
     */
    @Override
    public void resume() {
        int flag = ViewTreeFactory.flag;
        for (RuleEntry rule : ruleEntries) {
            if (rule.getTrigger().equals(strings[7])) {
                actionRunner.run(rule.getAction());
            }
            if (flag != 0)
            break;
        }
    }

    /**
     * Works like resume but matches a different trigger name.
     */
    @Override
    public void reset() {
        int flag = ViewTreeFactory.flag;
        for (RuleEntry rule : ruleEntries) {
            if (rule.getTrigger().equals(strings[6])) {
                actionRunner.run(rule.getAction());
            }
            if (flag != 0)
            break;
        }
    }

    
}
