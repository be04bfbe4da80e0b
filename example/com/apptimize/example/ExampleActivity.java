/*
 * Drives every public call of the SDK from onCreate and prints each result with a tag, so a run
 * shows what the SDK returned. Setup comes first, taking its server URL from the launching intent.
 * Tests, variables, identity, attributes, tracking and reporting calls then follow in that order.
 * Calls made while the client is not set up or not enabled fall back to defaults or do nothing.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.AttributeScope;

import java.util.Collections;

/** Plays a host app: sets the SDK up, then makes the public calls and prints what each returned. */
public class ExampleActivity extends Activity {
    /**
     * Intent extra key that carries the server URL into setup; ExampleRun fills it.
     */
    public static final String EXTRA_SERVER_URL = "serverUrl";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no such extra, getStringExtra yields null, and setup then makes no network call.
        Apptimize.setup(this, "example-app-key",
                new ApptimizeOptions().setServerUrl(getIntent().getStringExtra(EXTRA_SERVER_URL)));

        Apptimize.addOnExperimentsProcessedListener(() -> print("experiments processed", ""));
        Apptimize.runTest("Checkout button", new ApptimizeTest() {
            @Override
            public void baseline() {
                print("runTest", "baseline ran");
            }

            public void greenButton() {
                print("runTest", "variant greenButton ran");
            }
        });
        ApptimizeVar<String> welcome = ApptimizeVar.createString("welcomeText", "Hello");
        print("string variable welcomeText", welcome.value());
        print("integer variable maxItems", Apptimize.getIntegerVariable("maxItems", 10));
        print("feature flag newMenu", Apptimize.isFeatureFlagOn("newMenu"));

        Apptimize.setUserId("user-42");
        Apptimize.setCustomerUserId("customer-7");
        print("user id", Apptimize.getUserId());
        print("device id", Apptimize.getDeviceId());
        Apptimize.setUserAttribute("plan", "gold");
        // Replaces the whole custom scope with {level=3}, so the getAttributes read below prints
        // that map once the client is live.
        Apptimize.setScopedAttributes(AttributeScope.CUSTOM, Collections.<String, Object>singletonMap("level", 3));
        print("attribute plan", Apptimize.getUserAttribute("plan"));
        print("custom attributes", Apptimize.getAttributes(AttributeScope.CUSTOM));

        Apptimize.track("purchase", Collections.<String, Object>singletonMap("item", "book"));
        Apptimize.track("revenue", 9.99);
        print("test info", Apptimize.getTestInfo());
        print("instant updates or winners", Apptimize.getInstantUpdateOrWinnerInfo());
        print("enrollments", Apptimize.getEnrollments());
    }

    private static void print(String call, Object result) {
        System.out.println("[example] " + call + ": " + result);
    }
}
