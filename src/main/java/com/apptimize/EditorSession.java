package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The visual-editor session: sends frames of the screen (JPEG, whole or the changed part) with the view hierarchy
 * through the live channel, and takes preview changes, images and capture requests back.
 */
public class EditorSession {
    // message types and keys of the editor protocol
    static final String TYPE = "type";
    static final String PREVIEW = "preview";
    static final String IMAGE = "image";
    static final String CAPTURE = "capture";
    static final String IMAGE_REQUEST = "imageRequest";
    static final String FRAME = "frame";
    static final String URI_KEY = "uri";
    static final String SESSION = "session";
    static final String SEQ = "seq";
    static final String ACTIVITY = "activity";
    static final String DATA = "data";
    static final String CROP = "crop";
    static final String SCALE = "scale";
    static final String FULL = "full";
    static final String VIEWS = "views";
    private static final String TAG = EditorSession.class.getSimpleName();

    private final ViewTracker tracker;
    private final RemoteMessenger messenger;
    private final ActivityTaskRunner runner;
    private final ImageCompressor compressor = new ImageCompressor();
    final DelayedTask retryHandler;
    private final TaskRunner frames;
    int frameCount;
    String screenName;
    private String sessionId;
    private volatile boolean fullFrameNeeded = true;
    private WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);

    EditorSession(ViewTracker tracker, RemoteMessenger messenger, Object state, ActivityTaskRunner runner) {
        this.tracker = tracker;
        this.messenger = messenger;
        this.runner = runner;
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        });
        this.retryHandler = new DelayedTask(executor, new ScheduleCaptureTask(this, runner));
        this.frames = new TaskRunner(executor);
    }

    /** A config response names the editor session; a new session starts with a full frame. */
    void setIdentifier(String id) {
        if (Equality.equal(id, sessionId)) {
            return;
        }
        sessionId = id;
        frames.execute(new Task() {
            @Override
            public void run() {
                screenName = id;
                frameCount = 0;
            }
        });
        fullFrameNeeded = true;
        runner.schedule(new ScheduleViewTask(this, runner));
    }

    /** Captures a frame soon; requests close together make one capture. */
    void refresh() {
        retryHandler.requestRunWithin(100L);
    }

    void update() {
        refresh();
    }

    /** A message of the editor. */
    void update(JSONObject message) {
        final String type = message.optString(TYPE);
        if (PREVIEW.equals(type)) {
            ReapplyChangesTask.apply(tracker, message);
        } else if (IMAGE.equals(type)) {
            tracker.imageCache.handleResponse(message);
        } else if (CAPTURE.equals(type)) {
            refresh();
        }
    }

    void attachActivity(Activity activity) {
        runner.run(new StopCallback(this));
    }

    /** Asks the editor for an image that a preview change uses; the reply comes to update. */
    void request(URI uri) {
        if (messenger != null) {
            messenger.send(new JSONObject().put(TYPE, IMAGE_REQUEST).put(URI_KEY, uri.toString()));
        }
    }

    /** Captures the activity's screen and hierarchy on the UI thread and sends them from the session's thread, in order. */
    static void capture(EditorSession self, Activity activity) {
        if (activity == null || self.messenger == null || !self.messenger.isOnline()) {
            return;
        }
        final View root = ViewGeometry.getRootView(activity);
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            self.retryHandler.requestRunLater(200L);
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final JSONArray hierarchy = self.tracker.collectActivityJson(activity);
        if (self.lastActivity.get() != activity) {
            self.lastActivity = new WeakReference<Activity>(activity);
            self.fullFrameNeeded = true;
        }
        final boolean full = self.fullFrameNeeded;
        self.fullFrameNeeded = false;
        self.frames.execute(full ? new CaptureUploadTask(self, activity, bitmap, hierarchy)
                : new CaptureFrameTask(self, bitmap, hierarchy));
    }

    /** Sends a whole frame. */
    static void sendFullFrame(EditorSession self, Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean lowQuality) {
        sendFrame(self, frame(self.compressor.compressWithQuality(bitmap, lowQuality), self.screenName, ++self.frameCount,
                hierarchy).put(ACTIVITY, activity.getClass().getName()));
    }

    static void sendFrame(EditorSession self, JSONObject frame) {
        self.messenger.send(frame);
    }

    /** @return the frame of the part that changed since the last frame, or null if nothing changed */
    static JSONObject trimmedFrame(EditorSession self, Bitmap bitmap, String session, int seq, JSONArray hierarchy)
            throws CaptureException {
        try {
            final CompressionResult result = self.compressor.compressTrimmed(bitmap);
            return result == null ? null : frame(result, session, seq, hierarchy);
        } catch (RuntimeException e) {
            throw new CaptureException(String.valueOf(e.getMessage()), e);
        }
    }

    private static JSONObject frame(CompressionResult result, String session, int seq, JSONArray hierarchy) {
        final Rect crop = result.cropRect;
        return new JSONObject().put(TYPE, FRAME).put(SESSION, session).put(SEQ, seq)
                .put(DATA, Base64.encodeToString(result.data.toByteArray(), Base64.NO_WRAP))
                .put(CROP, new JSONArray().put(crop.left).put(crop.top).put(crop.right).put(crop.bottom))
                .put(SCALE, result.scale).put(FULL, !result.trimmed).put(VIEWS, hierarchy);
    }
}
