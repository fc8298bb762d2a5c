package com.eltenix.example;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import backend.BackEnd;

/**
 * Plays Android's part for the example under Robolectric: starts the back end stand-in, runs the
 * activity through its life and prints each batch the back end received. Run it with
 * mvn -B test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        BackEnd backEnd = new BackEnd(ExampleActivity.APP_KEY, ExampleActivity.SECRET_KEY);
        backEnd.start();
        // Set before the activity is built, so getServerUrl points every request at this back end.
        System.setProperty("eltenix.server", backEnd.getUrl());
        ShadowLog.stream = System.out;

        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class);
        activity.create().start().resume();
        // Leaves the library's background work time to run before the activity is torn down.
        Thread.sleep(1500);
        activity.pause().stop().destroy();

        // Waits for a batch under each metric code the example produces, so the printout below
        // holds them all.
        for (String code : new String[] {"ai", "di", "ui", "ss", "pl", "ce", "rp", "ca", "ue"}) {
            backEnd.awaitBatch(code, "");
        }
        int number = 0;
        for (JSONObject batch : backEnd.getBatches()) {
            System.out.println("Batch " + (++number) + " received by the back end:\n" + batch.toString(2));
        }
        backEnd.stop();
    }
}
