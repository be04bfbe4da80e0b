package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Creates and keeps the nodes of the tracked view tree, one per view, and routes setter hooks to them. */
class ViewTreeFactory {
    private static final String PAGER_TAG = "android:switcher:";
    static int flag = 0;

    private final ViewBindingRegistry registry;
    private final ActivityTaskRunner runner;
    private final ActionRunner actionRunner;
    private final ListenerRegistry changeSource;
    private final Map<View, MethodTracker> nodes = Collections.synchronizedMap(new WeakHashMap<View, MethodTracker>());

    ViewTreeFactory(ClassLoader classLoader, ViewBindingRegistry registry, ActivityTaskRunner runner,
                    ActionRunner actionRunner, ConfigContext configContext) {
        this.registry = registry;
        this.runner = runner;
        this.actionRunner = actionRunner;
        this.changeSource = new ListenerRegistry(runner, configContext);
    }

    ViewBindingRegistry getBindingRegistry() {
        return registry;
    }

    ActivityTaskRunner getTaskRunner() {
        return runner;
    }

    ActivityTaskRunner getEnvironment() {
        return runner;
    }

    ActionRunner getActionRunner() {
        return actionRunner;
    }

    ListenerRegistry getChangeSource() {
        return changeSource;
    }

    ViewTreeFactory current() {
        return this;
    }

    boolean accepts(View view) {
        return view != null;
    }

    MethodTracker createNode(View view, NodeContainer parent, int index) {
        return createTracker(view, parent, index);
    }

    /** @return the view's node, moved under parent if it exists, else a new one with its subtree */
    MethodTracker createTracker(View view, NodeContainer parent, Integer index) {
        MethodTracker node = nodes.get(view);
        if (node != null) {
            node.setParent(parent, index);
            return node;
        }
        nodes.put(view, node = new ViewTreeNode(view, parent, index, this));
        node.begin();
        return node;
    }

    /** @return the position of a fragment in the pager adapter that created it, or null */
    Integer getPagerPosition(Object fragment) {
        try {
            final Object tag = fragment.getClass().getMethod("getTag").invoke(fragment);
            final String name = String.valueOf(tag);
            return name.startsWith(PAGER_TAG) ? Integer.valueOf(name.substring(name.lastIndexOf(':') + 1)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** App code wrote a bound property of target (called by the setter hook, after the setter). */
    void onPropertyCall(Object target, final PropertyBinding<?, ?, ?> binding, final Method method) {
        final MethodTracker node = target instanceof View ? nodes.get(target) : null;
        if (node == null) {
            changeSource.notify(target, 0);
        } else if (DeviceUtils.isMainThread()) {
            node.onPropertyChanged(binding, method);
        } else {
            ((View) target).post(() -> node.onPropertyChanged(binding, method));
        }
    }
}
