package com.apptimize.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host: starts the example app's activity under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {
    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so onCreate runs.
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }
}
