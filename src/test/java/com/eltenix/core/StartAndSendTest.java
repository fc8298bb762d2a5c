/*
 * Covers start-up and delivery: the batch after init, init without a key, sessions from an
 * activity's life cycle, resending batches that failed or were refused, state across a restart,
 * files of older versions and the advertising id. Most tests act, flush and await batches on the
 * test back end; order is judged by a batch's position in getBatches.
 */
package com.eltenix.core;

import android.app.Activity;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.UserData;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Start, sessions, sending, saved state and the advertising id.
 */
public class StartAndSendTest extends LibraryTestCase {

    @Test
    public void initSendsTheSignedStartBatch() throws Exception {
        ElteNix.init(context, KEY, SECRET);

        // Init alone, with no flush, must deliver each of these codes; the empty text matches any
        // batch with that code.
        for (String code : new String[] {"ai", "di", "ui", "ss"}) {
            assertNotNull(code, backEnd.awaitBatch(code, ""));
        }
        JSONObject batch = backEnd.awaitBatch("ai", "");
        assertEquals(ElteNix.getSdkVersion(), batch.getString("sdkVersion"));
    }

    @Test
    public void initWithoutAppKeyLeavesTheLibraryOffAndKeepsCallsForTheNextInit() throws Exception {
        // An empty key leaves the library off and no active player, yet the event buffered
        // meanwhile must arrive after a later init with the right key.
        ElteNix.init(context, "", SECRET);
        ElteNix.customEvent("early", null);

        awaitLog("Application key is null or empty");
        assertNull(ElteNix.getActivePlayer());

        ElteNix.init(context, KEY, SECRET);
        ElteNix.sendBufferedEvents();
        assertNotNull(backEnd.awaitBatch("ce", "early"));
    }

    @Test
    public void anActivitysStartAndStopGiveASessionAndItsEngagement() throws Exception {
        // The activity runs for 1100 ms between resume and pause, so the engagement length is at
        // least 1 and the session start comes in an earlier batch.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        ElteNix.init(activity.get(), KEY, SECRET);
        activity.start().resume();
        Thread.sleep(1100);
        activity.pause().stop();

        JSONObject engagement = backEnd.awaitBatch("ue", "");
        List<JSONObject> batches = backEnd.getBatches();
        assertTrue(batches.indexOf(backEnd.awaitBatch("ss", "")) < batches.indexOf(engagement));
        assertTrue(BackEnd.events(engagement, "ue").get(0).getLong("length") >= 1);
        // The users storage is expected to have been saved under UsersStorages in the files
        // folder.
        assertTrue(new File(context.getFilesDir(), "UsersStorages").exists());
    }

    @Test
    public void aBatchSentWhileTheBackEndIsDownGoesFirstOnceItIsUp() throws Exception {
        ElteNix.init(context, KEY, SECRET);
        assertNotNull(backEnd.awaitBatch("ss", ""));

        // With the server down the age 20 send fails and logs Events not sent; once it is up, that
        // batch must arrive before the age 30 one.
        backEnd.stop();
        sendAge(20);
        awaitLog("Events not sent");
        backEnd.start();
        sendAge(30);

        assertSentInOrder(backEnd);
    }

    @Test
    public void aBatchThatTheBackEndRefusesIsKept() throws Exception {
        // A server with another secret refuses the batches; nothing may be recorded there, and the
        // refused age 20 batch must reach the real server before age 30.
        BackEnd refusing = new BackEnd(KEY, "another-secret");
        refusing.start();
        ElteNix.init(context, KEY, SECRET);
        assertNotNull(backEnd.awaitBatch("ss", ""));

        System.setProperty("eltenix.server", refusing.getUrl());
        sendAge(20);
        awaitLog("Events not sent");
        System.setProperty("eltenix.server", backEnd.getUrl());
        sendAge(30);

        assertSentInOrder(backEnd);
        assertTrue(refusing.getBatches().isEmpty());
        refusing.stop();
    }

    @Test
    public void aRestartKeepsTheSession() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        ElteNix.init(activity.get(), KEY, SECRET);
        // One start and stop, then a restart; a single ss event across all batches shows the
        // session was kept.
        activity.start().stop();

        restart();
        sendAge(40);

        assertNotNull(backEnd.awaitBatch("pl", "\"age\":40"));
        int sessions = 0;
        for (JSONObject batch : backEnd.getBatches()) {
            sessions += BackEnd.events(batch, "ss").size();
        }
        assertEquals(1, sessions);
    }

    @Test
    public void legacyFilesAreMergedAndDeleted() throws Exception {
        // Files in the older format; init must bring level 3 into the ai batch, delete both files
        // and keep the level after a restart.
        UserData legacy = new UserData();
        legacy.setLevel(3);
        IOUtils.saveStorage(context, legacy, "UserData", true);
        IOUtils.saveStorage(context, new MetricsStorage(), "MetricsStorage", true);

        ElteNix.init(context, KEY, SECRET);

        assertTrue(backEnd.awaitBatch("ai", "").getJSONObject("levels").has("3"));
        assertFalse(IOUtils.isStorageExist(context, "UserData"));
        assertFalse(IOUtils.isStorageExist(context, "MetricsStorage"));
        restart();
        assertEquals(3, SDKClient.getInstance().getUsersStorages().getLevel());
    }

    @Test
    public void theAdvertisingIdReplacesTheAnonymousIdOnTheNextStart() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        ElteNix.init(activity.get(), KEY, SECRET);
        // The ad id lookup runs on its own thread; wait up to about five seconds for it.
        for (int i = 0; i < 100 && DeviceUtils.CurrentAdId == null; i++) {
            Thread.sleep(50);
        }
        String adId = DeviceUtils.CurrentAdId;
        assertNotNull(adId);
        activity.start().stop();

        // After the restart the ad id is the active user id, announced in a ui batch whose
        // previous id is the device id.
        restart();

        assertEquals(adId, SDKClient.getInstance().getUsersStorages().getActiveDataStorage().getUserId());
        JSONObject batch = backEnd.awaitBatch("ui", adId);
        assertEquals(adId, batch.getString("userId"));
        assertEquals(DeviceUtils.getDeviceId(context), batch.getString("prevUserId"));
    }

    /**
     * Sets the age and flushes at once, so each age goes out in its own send.
     */
    private static void sendAge(int age) {
        ElteNix.getActivePlayer().setAge(age);
        ElteNix.sendBufferedEvents();
    }

    private static void assertSentInOrder(BackEnd backEnd) throws Exception {
        JSONObject first = backEnd.awaitBatch("pl", "\"age\":20");
        JSONObject second = backEnd.awaitBatch("pl", "\"age\":30");
        assertNotNull(first);
        assertTrue(backEnd.getBatches().indexOf(first) < backEnd.getBatches().indexOf(second));
    }
}
