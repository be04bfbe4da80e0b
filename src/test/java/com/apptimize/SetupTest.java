/*
 * Checks Apptimize.setup from outside: before setup, runTest falls back to the test's baseline and
 * getUserId gives null; setup then creates the client, instrumentation and a user id, and a second
 * setup keeps the first client. An unknown property makes setup throw InvalidPropertyException
 * with no client left behind. tearDown clears the static client so each test starts without one.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    @After
    public void tearDown() {
        Apptimize.client = null;
    }

    @Test
    public void setupStartsEveryPartOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // before setup a test runs its baseline and queries give nothing
        final StringBuilder ran = new StringBuilder();
        Apptimize.runTest("test", new ApptimizeTest() {
            @Override
            public void baseline() {
                ran.append("baseline");
            }
        });
        assertEquals("baseline", ran.toString());
        assertNull(Apptimize.getUserId());
        Apptimize.setup(app, "key", new ApptimizeOptions());
        ApptimizeClient client = Apptimize.getClient();
        assertNotNull(client);
        assertNotNull(Apptimize.instrumentation);
        assertNotNull(Apptimize.getUserId());
        // A second setup, even with another key, leaves the existing client in place.
        Apptimize.setup(app, "other", new ApptimizeOptions());
        assertEquals(client, Apptimize.getClient());
    }

    @Test
    public void unknownPropertyIsRefused() {
        Properties props = new Properties();
        props.setProperty("unknown", "1");
        try {
            Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), props);
            fail();
        } catch (InvalidPropertyException expected) {
            // The refused setup must not leave a half-built client.
            assertNull(Apptimize.getClient());
        }
    }
}
