/*
 * Drives the network layer against a local StandInServer started before and stopped after each
 * test. setupInForeground runs setup, adds a DataListener whose messages land in inbound and whose
 * callback lands in handle, then resumes an activity; the tests then await OPEN, FRAME and POST
 * records on the server. Covered are the live channel's open, messages, reconnect and close; frame
 * lengths and control frames; commands from the server; behaviour with no server URL; HTTP device
 * registration; UrlLoadHandler; and BoundedQueue. tearDown closes the messenger before clearing
 * the client so no connection outlives the test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final StandInServer server = new StandInServer(0);
    /**
     * Filled by the listener while the test thread polls it, hence the copy-on-write list.
     */
    private final List<JSONObject> inbound = new CopyOnWriteArrayList<>();
    /**
     * Callback the messenger hands to the listener through setCallback; tests use it to send data.
     */
    private DataCallback handle;

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        if (Apptimize.messenger != null) {
            Apptimize.messenger.close();
        }
        Apptimize.client = null;
        server.stop();
    }

    /**
     * Same polling idea as in the lifecycle tests, with a 5 second limit and a final assert so a
     * timeout fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Setup, a listener on the messenger, then the app in the foreground. */
    private RemoteMessenger setupInForeground(String serverUrl) {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions().setServerUrl(serverUrl));
        RemoteMessenger messenger = Apptimize.messenger;
        messenger.addListener(new DataListener() {
            @Override
            public void setCallback(DataCallback callback) {
                handle = callback;
            }

            @Override
            public void onMessage(JSONObject message) {
                inbound.add(message);
            }
        });
        Robolectric.buildActivity(Activity.class).setup();
        return messenger;
    }

    @Test
    public void liveChannelConnectsHandlesReconnectsAndCloses() throws Exception {
        RemoteMessenger messenger = setupInForeground(server.baseUrl());
        handle.send(new JSONObject().put("queued", 1));
        // The channel opens with the API key as a query parameter on the root path.
        assertEquals("/?apiKey=key", server.await("OPEN", 1, 5000).get(0).target());
        // on open the variables go out (hidden keys: {"":[...]}), sent once the transport is ready
        assertTrue(server.await("FRAME", 1, 5000).get(0).body().startsWith("{\"\":["));
        assertTrue(messenger.isOnline());
        server.send("{\"k\":\"v\"}");
        waitFor(() -> inbound.size() == 1);
        assertEquals("v", inbound.get(0).getString("k"));
        // After the server drops the link the messenger reconnects on its own, giving a second
        // OPEN and a second opening FRAME.
        server.dropConnections();
        assertEquals(2, server.await("OPEN", 2, 9000).size());
        assertEquals(2, server.await("FRAME", 2, 5000).size());
        // hidden strings: "ready" is "" like the first branch (flush events), so the queue is never flushed
        assertFalse(server.received().toString().contains("queued"));
        messenger.close();
        // Close clears the transport state and goes offline; a sync request afterwards does not
        // reopen it.
        waitFor(() -> messenger.transport.state == null && !messenger.isOnline());
        messenger.requestSync();
        assertNull(messenger.transport.state);
    }

    @Test
    public void frameLengthsPingAndBadTextKeepTheStreamInStep() throws Exception {
        RemoteMessenger messenger = setupInForeground(server.baseUrl());
        server.await("FRAME", 1, 5000);
        // 300 characters gives a payload between 126 and 65535 bytes, which needs the two-byte
        // extended length of a WebSocket frame; 70000 characters needs the eight-byte form.
        String mid = "m".repeat(300);
        String big = "b".repeat(70000);
        server.send("{\"v\":\"" + mid + "\"}");
        server.send("{\"v\":\"" + big + "\"}");
        // An unmasked ping frame (FIN plus opcode 9) with a two-byte payload; it must be consumed
        // without reaching the listener.
        server.send(new byte[] {(byte) 0x89, 2, 'h', 'i'});
        server.send("not json");
        messenger.transport.keepAlive();
        server.send("{\"v\":\"end\"}");
        // Exactly three messages arrive: the ping and the unparsable text are dropped, and "end"
        // still arrives intact, so reading stayed aligned on frame boundaries.
        waitFor(() -> inbound.size() == 3);
        assertEquals(mid, inbound.get(0).getString("v"));
        assertEquals(big, inbound.get(1).getString("v"));
        assertEquals("end", inbound.get(2).getString("v"));
        messenger.send(new JSONObject().put("v", mid));
        messenger.send(new JSONObject().put("v", big));
        // The outbound frames follow the opening frame, so the two sent here are the second and
        // third.
        List<StandInServer.Received> frames = server.await("FRAME", 3, 5000);
        assertEquals(3, frames.size());
        assertEquals(mid, new JSONObject(frames.get(1).body()).getJSONObject("").getString("v"));
        assertEquals(big, new JSONObject(frames.get(2).body()).getJSONObject("").getString("v"));
        // Still a single OPEN, so none of the frames above forced a reconnect.
        assertEquals(1, server.await("OPEN", 1, 0).size());
    }

    @Test
    public void serverCommandsRunTheHandlerSetupCreated() throws Exception {
        setupInForeground(server.baseUrl());
        server.await("FRAME", 1, 5000);
        AtomicInteger processed = new AtomicInteger();
        // Counts evaluations of experiments; applying the config below gives the first one.
        Apptimize.addOnExperimentsProcessedListener(processed::incrementAndGet);
        ExperimentConfig config = ConfigStoreTest.config(ConfigStoreTest.section(1, 7, "/exp", "v", "[]"), "", "");
        ConfigStoreTest.apply(config);
        assertEquals(1, processed.get());
        // hidden strings: any frame takes the first branch, whose start() evaluates the active config again
        server.send("{}");
        waitFor(() -> {
            // Runs work posted to Robolectric's main looper on each poll, since it would not run
            // otherwise while the test thread waits.
            ShadowLooper.idleMainLooper();
            return processed.get() == 2;
        });
        // a config message goes to ExperimentConfig.fromJson, which fails on every input while its keys are ""
        ShadowLog.clear();
        Apptimize.messenger.commandHandler.handleExperiments(new JSONObject());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.startsWith("Config unreadable: {}")));
        // The unreadable config is logged and the active rollout stays the one applied earlier.
        assertEquals(config, Apptimize.configStore.getActiveResult().getRollout());
    }

    @Test
    public void noServerUrlNothingGoesOut() throws Exception {
        RemoteMessenger messenger = setupInForeground(null);
        // With no server URL a sync request opens nothing and the messenger stays offline.
        messenger.requestSync();
        assertNull(messenger.transport.state);
        assertFalse(messenger.isOnline());
        List<String> calls = new CopyOnWriteArrayList<>();
        new ApiClient(null).registerDevice("key", "guid", new ResponseHandler<JSONObject>() {
            public void onResponse(JSONObject response, java.net.HttpURLConnection request) {
                calls.add("response");
            }

            public void onError(java.net.HttpURLConnection request) {
                calls.add("error");
            }

            public void onStart() {
                calls.add("start");
            }

            public void onComplete() {
                calls.add("complete");
            }
        });
        // A client without a base URL reports start and complete only, never a response or an
        // error.
        assertEquals(Arrays.asList("start", "complete"), calls);
    }

    @Test
    public void deviceRegisteredOverHttpOnce() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions().setServerUrl(server.baseUrl()));
        // Setup registers the device with one POST to /register carrying the app key and the
        // device id as guid.
        StandInServer.Received post = server.await("POST", 1, 5000).get(0);
        assertEquals("/register", post.target());
        JSONObject body = new JSONObject(post.body());
        assertEquals("key", body.getString("appKey"));
        assertEquals(Apptimize.getDeviceId(), body.getString("guid"));
        // Runnable::run executes registration on the calling thread, so its outcome can be checked
        // right after the call.
        DeviceRegistrar registrar = new DeviceRegistrar("key", Runnable::run);
        // Nothing listens on port 1, so registration fails and the flag stays false.
        registrar.register(new ApiClient("http://127.0.0.1:1"), "g");
        assertFalse(registrar.registered.get());
        // hidden strings: any JSON answer without a "" key counts as success
        registrar.register(new ApiClient(server.baseUrl()), "g");
        registrar.register(new ApiClient(server.baseUrl()), "g");
        assertTrue(registrar.registered.get());
        // Three POSTs are awaited but only two arrive: setup's and the first successful register;
        // once registered, the repeat sends nothing.
        assertEquals(2, server.await("POST", 3, 300).size());
    }

    @Test
    public void urlLoadedInBackgroundCallsBack() throws Exception {
        server.serveFile("/a.txt", "body".getBytes("UTF-8"));
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        Thread caller = Thread.currentThread();
        UrlCallback callback = new UrlCallback() {
            @Override
            public void onLoaded(String url, int status, String body) {
                results.add(url + " " + status + " " + body + (Thread.currentThread() == caller));
            }

            @Override
            public void onFailed(String url, IOException error) {
                results.add(url + " failed");
            }
        };
        UrlLoadHandler loader = new UrlLoadHandler(server.baseUrl(), ThreadPool.DEFAULT);
        loader.load("/a.txt", callback);
        // The callback runs off the caller thread, as the trailing false shows.
        assertEquals("/a.txt 200 bodyfalse", results.poll(5, TimeUnit.SECONDS));
        loader.load("/missing", callback);
        // A 404 still goes to onLoaded with its status and an empty body rather than to onFailed.
        assertEquals("/missing 404 false", results.poll(5, TimeUnit.SECONDS));
        new UrlLoadHandler(null, ThreadPool.DEFAULT).load("/a.txt", callback);
        // With no base URL the load fails without contacting the server, which therefore saw only
        // the two requests above.
        assertEquals("/a.txt failed", results.poll(5, TimeUnit.SECONDS));
        assertEquals(2, server.received().size());
    }

    @Test
    public void boundedQueueKeepsTheNewestInOrder() {
        // Capacity 3: adding 1 to 5 drops the two oldest, drain returns 3, 4, 5 in insertion order
        // and leaves the queue empty.
        BoundedQueue<Integer> queue = new BoundedQueue<>(3);
        for (int i = 1; i <= 5; i++) {
            queue.add(i);
        }
        assertEquals(Arrays.asList(3, 4, 5), queue.drain());
        assertTrue(queue.drain().isEmpty());
    }
}
