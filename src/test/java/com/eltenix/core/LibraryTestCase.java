/*
 * Base of the Robolectric tests: before each test it drops the SDKClient singleton, starts a new
 * test back end and points the library at it with the eltenix.server property; after each test it
 * stops that server. restart mimics a new process over the same files, and awaitLog waits for a
 * logged message.
 */
package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import backend.BackEnd;

/**
 * Starts the library's back end stand-in for each test, and starts the library afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestCase {

    protected static final String KEY = "app-key";
    protected static final String SECRET = "secret-key";

    protected BackEnd backEnd;
    protected Context context;

    @Before
    public void startBackEnd() throws Exception {
        // Without this, init would find the previous test's SDKClient still in memory.
        forgetLibrary();
        // The static id outlives a test; a leftover one would end the advertising id test's wait
        // before a new lookup.
        DeviceUtils.CurrentAdId = null;
        backEnd = new BackEnd(KEY, SECRET);
        backEnd.start();
        System.setProperty("eltenix.server", backEnd.getUrl());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackEnd() {
        backEnd.stop();
    }

    /** The library as a new process finds it: nothing in memory, the files kept. */
    protected static void forgetLibrary() throws Exception {
        // Nulling the private static field drops the singleton and leaves the saved files in
        // place.
        Field instance = SDKClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected void restart() throws Exception {
        forgetLibrary();
        ElteNix.init(context, KEY, SECRET);
    }

    protected static void awaitLog(String text) throws InterruptedException {
        // Scans the ElteNix tag's log up to 150 times at 100 ms, about 15 seconds, for a message
        // containing the text.
        for (int i = 0; i < 150; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ElteNix")) {
                if (item.msg.contains(text)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no log: " + text);
    }
}
