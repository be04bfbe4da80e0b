/*
 * Tests visual changes and the editor session: a change set previewed on the activity's views and
 * then withdrawn, the frames an editor session sends over the live channel, and the JSON round
 * trip and merge of change sets. start sets up the SDK with the given options, shows a single
 * TextView reading "A" as the content, and keeps it in text for the tests to change. preview hands
 * a message to ViewTracker.handleMessage and idles the main looper so the change lands before the
 * assertions. frame and frames poll the server's received list, unwrap each FRAME's envelope and
 * pick editor frames by their full flag or their session identifier.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    /**
     * Only the editor session test creates a server, so tearDown checks it for null.
     */
    private StandInServer server;
    private TextView text;

    @After
    public void tearDown() {
        Apptimize.client = null;
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The content view is set after create and before start, resume and visible, so the TextView
     * is attached to a window before any test looks at it.
     */
    private Activity start(ApptimizeOptions options) {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", options);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        text = new TextView(controller.get());
        text.setText("A");
        controller.get().setContentView(text);
        return controller.start().resume().visible().get();
    }

    /** An editor preview of change sets, handled as the live channel hands it to ViewTracker. */
    private static void preview(List<ViewChangeSet> sets) throws Exception {
        Apptimize.viewTracker.handleMessage(new JSONObject().put(EditorSession.TYPE, EditorSession.PREVIEW)
                .put(ViewTracker.strings[2], ViewChangeSet.toJsonArray(sets)));
        // Idling runs the work the handler posted to the main thread, so the views have changed by
        // the time the method returns.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The value is wrapped in a one-entry map, the shape each selector step and action takes in
     * these tests.
     */
    private static ActionItem item(Object value) {
        return new ActionItem(Collections.singletonMap("", value));
    }

    @Test
    public void changeSetIsAppliedToActivityViewsThenRestored() throws Exception {
        Activity activity = start(new ApptimizeOptions());
        // The main looper is idled so the activity's pending main-thread work finishes before the
        // path is built.
        ShadowLooper.idleMainLooper();
        // selector path: activity, decor view, then each view's index in its parent (the hidden keys are all "")
        View decor = activity.getWindow().getDecorView();
        List<ActionItem> path = new ArrayList<>();
        // The walk goes up from text to the decor view and inserts each index at the front, so the
        // path reads from the top down. For example, a view at index 0 under a parent at index 1
        // below the decor gives [1, 0].
        for (View v = text; v != decor; v = (View) v.getParent()) {
            path.add(0, item(((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        // The class names are prepended last so they end up first: the activity's name, then the
        // decor view's name, then the indices.
        path.add(0, item(decor.getClass().getName()));
        path.add(0, item(Activity.class.getName()));
        preview(Collections.singletonList(new ViewChangeSet(
                Collections.<Mutation>singletonList(new BindingSpec("text", "", "B", null)), path)));
        assertEquals("B", text.getText().toString());
        // An empty preview withdraws the earlier set, and the text returns to its own value.
        preview(Collections.<ViewChangeSet>emptyList());
        assertEquals("A", text.getText().toString());
    }

    /** The first frame (whole or not) the editor session sent, unwrapped from the messenger's envelope (its hidden key is ""). */
    private JSONObject frame(boolean full) throws Exception {
        // The loop polls every 20 ms for up to 5 seconds and idles the main looper each round so
        // posted capture work can run and send. If nothing matches, it throws an error listing
        // everything received.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            for (StandInServer.Received r : server.received()) {
                // Records that are not FRAMEs, and frames without the envelope object, yield null
                // and are skipped.
                JSONObject body = "FRAME".equals(r.type()) ? new JSONObject(r.body()).optJSONObject("") : null;
                if (body != null && EditorSession.FRAME.equals(body.optString(EditorSession.TYPE))
                        && body.getBoolean(EditorSession.FULL) == full) {
                    return body;
                }
            }
        }
        throw new AssertionError("no frame in " + server.received());
    }

    /** The first count frames of an editor session, in the order the server received them. */
    private List<JSONObject> frames(String session, int count) throws Exception {
        List<JSONObject> frames = new ArrayList<>();
        // The list is rebuilt each round from the full snapshot. If time runs out it can hold
        // fewer than count frames, and the caller's get then fails.
        for (long end = System.currentTimeMillis() + 5000; frames.size() < count
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            frames.clear();
            for (StandInServer.Received r : server.received()) {
                JSONObject body = "FRAME".equals(r.type()) ? new JSONObject(r.body()).optJSONObject("") : null;
                if (body != null && session.equals(body.optString(EditorSession.SESSION))) {
                    frames.add(body);
                }
            }
        }
        return frames;
    }

    /**
     * Native graphics give the captured bitmap real pixels, so the JPEG in the full frame can be
     * decoded below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editorSessionSendsCompressedFrames() throws Exception {
        server = new StandInServer(0);
        server.start();
        Activity activity = start(new ApptimizeOptions().setServerUrl(server.baseUrl()));
        // The loop waits up to 5 seconds for the messenger to come online, idling the main looper
        // so its posted work can proceed.
        for (long end = System.currentTimeMillis() + 5000; !Apptimize.messenger.isOnline()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        EditorSession session = Apptimize.viewTracker.editorSession;
        // refresh triggers a capture, and frame(true) waits for a full frame to appear.
        session.refresh();
        JSONObject full = frame(true);
        assertEquals(Activity.class.getName(), full.getString(EditorSession.ACTIVITY));
        assertTrue(full.getJSONArray(EditorSession.VIEWS).length() > 0);
        byte[] jpeg = Base64.decode(full.getString(EditorSession.DATA), Base64.NO_WRAP);
        View decor = activity.getWindow().getDecorView();
        // The image is scaled so its longer side is 700 pixels. For a 480×800 decor view, 700 /
        // 800 × 480 = 420 is the expected width.
        assertEquals(Math.round(700.0 / Math.max(decor.getWidth(), decor.getHeight()) * decor.getWidth()),
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // later frames go through CaptureFrameTask: the part that changed, numbered on
        text.setText("changed");
        session.refresh();
        JSONObject next = frame(false);
        // A partial frame carries a later sequence number, no activity name and a four-number crop
        // of the changed area.
        assertTrue(next.getInt(EditorSession.SEQ) > full.getInt(EditorSession.SEQ));
        assertFalse(next.has(EditorSession.ACTIVITY));
        assertEquals(4, next.getJSONArray(EditorSession.CROP).length());
        // a session start, then two captures on the UI thread close together: one full frame, then a partial one, in order
        session.setIdentifier("s");
        EditorSession.capture(session, activity);
        text.setText("again");
        EditorSession.capture(session, activity);
        List<JSONObject> sent = frames("s", 2);
        assertEquals(Arrays.asList(1, true, 2, false), Arrays.asList(sent.get(0).getInt(EditorSession.SEQ),
                sent.get(0).getBoolean(EditorSession.FULL), sent.get(1).getInt(EditorSession.SEQ),
                sent.get(1).getBoolean(EditorSession.FULL)));
    }

    @Test
    public void changeSetJsonRoundTripAndMerge() throws Exception {
        // The first set has a binding and a rule over a two-step path. The second has a binding
        // with a null value and a null action, and an empty path.
        ViewChangeSet one = new ViewChangeSet(Arrays.<Mutation>asList(new BindingSpec("text", "t", 5, item("x")),
                new RuleEntry("tap", item(2))), Arrays.asList(item("a"), item(1)));
        ViewChangeSet two = new ViewChangeSet(Collections.<Mutation>singletonList(new BindingSpec("alpha", "", null, null)),
                Collections.<ActionItem>emptyList());
        List<ViewChangeSet> back = ViewChangeSet.listFromJson(ViewChangeSet.toJsonArray(Arrays.asList(one, two)));
        assertEquals(2, back.size());
        assertEquals(one.actions.get(0).map, back.get(0).actions.get(0).map);
        assertEquals(1, back.get(0).actions.get(1).compare(item(1), null));
        // mergeMutations yields the first set's two mutations, then the second set's one, giving 3
        // in that order.
        List<Mutation> merged = ViewChangeSet.mergeMutations(back);
        assertEquals(3, merged.size());
        BindingSpec spec = (BindingSpec) merged.get(0);
        assertEquals("text", spec.getKey());
        assertEquals("t", spec.getType());
        assertEquals(5, spec.getValue());
        assertEquals("x", spec.getAction().map.get(""));
        assertEquals("tap", ((RuleEntry) merged.get(1)).getTrigger());
        assertEquals(1, merged.get(1).getAction().compare(item(2), null));
        assertEquals("alpha", ((BindingSpec) merged.get(2)).getKey());
        // A null action stays null through the JSON round trip.
        assertNull(merged.get(2).getAction());
        assertTrue(back.get(1).actions.isEmpty());
        try {
            ViewChangeSet.fromJson(new JSONObject());
            fail();
        } catch (JSONException expected) {
            // a change set without its selector path
        }
    }
}
