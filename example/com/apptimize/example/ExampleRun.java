/*
 * Launches ExampleActivity under Robolectric with its server URL pointed at a local StandInServer.
 * It waits until the server has received one FRAME and one POST, prints everything received, and
 * stops the server even when a wait fails.
 */
package com.apptimize.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** Runs the example app on Robolectric against the stand-in server, then prints what the server received. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(0);
        server.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_SERVER_URL, server.baseUrl());
            // setup() drives onCreate synchronously, so the SDK is set up before the waits begin.
            Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            server.await("FRAME", 1, 5000);
            server.await("POST", 1, 5000);
            for (StandInServer.Received received : server.received()) {
                System.out.println("[stand-in server] received " + received);
            }
        } finally {
            server.stop();
        }
    }
}
