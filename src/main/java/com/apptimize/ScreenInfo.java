/*
 * Tracks one screen root as a NodeContainer: an activity's root view, a view tied to a screen key,
 * or the view of any object. Each factory builds an action item from a key and the owner's class
 * and hands it to the constructor. The constructor resolves the change-set match against that item
 * and creates a method tracker over the view, with this info as its container. config holds the
 * match resolved for the current item; setTracker and updateConfig resolve it again and call end()
 * on the presenter. Node collection and JSON both go through the presenter.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ScreenInfo implements NodeContainer {

    private static final String TAG = ScreenInfo.class.getSimpleName();
    /**
     * Filled once by the static block at the end; each factory passes a different entry to
     * BindingFactory.create.
     */
    private static final String[] keys;

    public final MethodTracker presenter;
    private ChangeSetMatch config;
    private ActionItem tracker;

    @Override
    public ChangeSetMatch getConfig() {
        return config;
    }

    private ScreenInfo(ActionItem tracker, View view, ChangeSetMatch changeSetMatch, ViewTreeFactory dispatcher) {
        dispatcher.getEnvironment().checkMainThread();
        this.tracker = tracker;
        // tracker must be assigned first, because resolveConfig reads it through getTracker; in
        // the other order the match would be resolved against null.
        this.config = resolveConfig(changeSetMatch);
        this.presenter = dispatcher.createTracker(view, this, null);
        // end() follows creation here, and updateConfig repeats it after every re-resolve.
        this.presenter.end();
    }

    public static ScreenInfo forActivity(final Activity activity, ChangeSetMatch changeSetMatch, ViewTreeFactory dispatcher) {
        Class<?> activityClass = activity.getClass();
        ActionItem tracker = BindingFactory.create(keys[2], activityClass, null);
        View rootView = ViewGeometry.getRootView(activity);
        return new ScreenInfo(tracker, rootView, changeSetMatch, dispatcher);
    }

    public static ScreenInfo forView(
            ScreenKey screen, final Activity activity, View instance, ChangeSetMatch changeSetMatch, ViewTreeFactory dispatcher) {
        ActionItem tracker = BindingFactory.create(keys[1], screen.getValue().getClass(), activity.getClass());
        return new ScreenInfo(tracker, instance, changeSetMatch, dispatcher);
    }

    public static ScreenInfo forObject(Object target, View view, Integer version, ChangeSetMatch changeSetMatch, ViewTreeFactory dispatcher) {
        ActionItem tracker = BindingFactory.create(keys[0], target.getClass(), null, version);
        ScreenInfo result = new ScreenInfo(tracker, view, changeSetMatch, dispatcher);

        // Only objects get this flush, on top of the end() the constructor already called.
        result.presenter.flush();

        return result;
    }

    private ChangeSetMatch resolveConfig(ChangeSetMatch source) {
        ActionItem item = getTracker();
        CompareOptions options = new CompareOptions();
        return source.resolve(item, options);
    }

    @Override
    public void addTo(Set<NodeContainer> nodes) {
        nodes.add(presenter);
        presenter.addTo(nodes);
    }

    @Override
    public JSONObject toJson() {
        return serializeState();
    }

    private JSONObject serializeState() {
        return presenter.toJson();
    }

    @Override
    public List<ActionItem> getTrackers() {
        // A new one-item list on each call, so callers can change it without touching this info.
        List<ActionItem> out = new ArrayList<>();
        out.add(getTracker());
        return out;
    }

    private ActionItem getTracker() {
        return this.tracker;
    }

    public void setTracker(ActionItem tracker, ChangeSetMatch config) {
        // The new item is stored before updateConfig runs, so the match is resolved against it and
        // not against the old one.
        this.tracker = tracker;
        updateConfig(config);
    }

    @Override
    public void collectInto(boolean inTreeOfRoot, Set<NodeContainer> nodes) {
        // inTreeOfRoot is ignored; the presenter is collected with true each time.
        presenter.collectInto(true, nodes);
    }

    public void updateConfig(ChangeSetMatch config) {

        this.config = resolveConfig(config);
        presenter.end();
    }

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        keys = decoded;
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded keys share one String instance.
        return new String(chars).intern();
    }

}
