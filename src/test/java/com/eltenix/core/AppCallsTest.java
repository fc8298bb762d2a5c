/*
 * Drives the public ElteNix calls against the test back end from LibraryTestCase and checks what
 * arrives. Each test calls the API, flushes with sendBufferedEvents, waits with awaitBatch for a
 * batch holding a metric code and a piece of text, then reads its JSON. Aggregated metrics keep
 * their items under entries, which the entries helper flattens, and batches carry a levels object
 * keyed by level number.
 */
package com.eltenix.core;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.logic.SDKClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import backend.BackEnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's calls: events, payments, currency, levels, users, people and the tracking switch.
 */
public class AppCallsTest extends LibraryTestCase {

    @Before
    public void init() throws Exception {
        // Set before init, so the config the library fetches at start limits custom events to two
        // parameters.
        backEnd.settings.put("maxEventParams", 2);
        ElteNix.init(context, KEY, SECRET);
    }

    @Test
    public void aCustomEventArrivesWithItsParametersAndSessionUpToTheBackEndsLimit() throws Exception {
        // The config arrives on a background thread; polling up to 100 times every 50 ms, about
        // five seconds, keeps the event from going out before the limit is known.
        for (int i = 0; i < 100 && SDKClient.getInstance().getNetworkStorage().getMaxEventParams() != 2; i++) {
            Thread.sleep(50);
        }
        CustomEventParams params = new CustomEventParams();
        params.putInteger("score", 7);
        params.putString("mode", "hard");
        // A third parameter, over the limit of two, that must not arrive.
        params.putInteger("third", 3);
        ElteNix.customEvent("win", params);
        ElteNix.sendBufferedEvents();

        JSONObject event = entries(backEnd.awaitBatch("ce", "win"), "ce").get(0);
        JSONObject values = event.getJSONObject("params");
        assertEquals(7, values.getInt("score"));
        assertEquals("hard", values.getString("mode"));
        assertFalse(values.has("third"));
        assertTrue(event.has("sessionId"));
    }

    @Test
    public void paymentsArrive() throws Exception {
        // Both payments are buffered before one flush, so the batch holding order-2 must hold
        // order-1 too; sorting makes the check independent of entry order.
        ElteNix.realPayment("order-1", 0.99f, "coins", "USD");
        ElteNix.realPayment("order-2", 4.99f, "gems", "EUR");
        ElteNix.sendBufferedEvents();

        List<JSONObject> payments = entries(backEnd.awaitBatch("rp", "order-2"), "rp");
        List<String> orders = new ArrayList<>();
        for (JSONObject payment : payments) {
            orders.add(payment.getString("orderId") + " " + payment.getString("currencyCode"));
        }
        Collections.sort(orders);
        assertEquals(Arrays.asList("order-1 USD", "order-2 EUR"), orders);
    }

    @Test
    public void currencyIsCountedOnTheLevelReachedNextUntilTheLevelIsSetElsewhere() throws Exception {
        // Level 2 is reached with 100 gold; the currency changes after it are expected under the
        // next level reached, 3.
        ElteNix.levelUp(2, balance(100));
        ElteNix.currencyAccrual("gold", 5);
        ElteNix.currencySpent("gold", 2);
        ElteNix.currencyBought("gems", 1);
        ElteNix.levelUp(3, null);
        ElteNix.sendBufferedEvents();

        JSONObject batch = backEnd.awaitBatch("ca", "gold");
        assertEquals(5, entries(batch, "ca").get(0).getInt("amount"));
        JSONObject level = batch.getJSONObject("levels").getJSONObject("3");
        assertEquals(5, level.getJSONObject("earned").getInt("gold"));
        assertEquals(2, level.getJSONObject("spent").getInt("gold"));
        assertEquals(1, level.getJSONObject("bought").getInt("gems"));

        // setCurrentLevel moves to level 5 without a level-up, so the spend and event after it
        // belong to level 5, and level 6 gets its timestamp but no spent currency.
        ElteNix.setCurrentLevel(5);
        ElteNix.currencySpent("gold", 4);
        ElteNix.customEvent("on five", null);
        ElteNix.levelUp(6, null);
        ElteNix.sendBufferedEvents();

        JSONObject levels = backEnd.awaitBatch("ce", "five").getJSONObject("levels");
        assertTrue(levels.getJSONObject("5").has("events"));
        assertTrue(levels.getJSONObject("6").has("timestamp"));
        assertFalse(levels.getJSONObject("6").has("spent"));
    }

    @Test
    public void aLevelUpIsReportedOnce() throws Exception {
        ElteNix.levelUp(2, balance(10));
        ElteNix.customEvent("first", null);
        ElteNix.sendBufferedEvents();
        JSONObject level = backEnd.awaitBatch("ce", "first").getJSONObject("levels").getJSONObject("2");
        assertEquals(10, level.getJSONObject("balance").getInt("gold"));

        // Reaching level 2 again carries neither balance nor timestamp, as the level is reported
        // only the first time.
        ElteNix.levelUp(2, balance(20));
        ElteNix.customEvent("second", null);
        ElteNix.sendBufferedEvents();
        level = backEnd.awaitBatch("ce", "second").getJSONObject("levels").getJSONObject("2");
        assertFalse(level.has("balance"));
        assertFalse(level.has("timestamp"));
    }

    @Test
    public void eventsBeforeTheUserIdGoToThatUserAndARenameFollows() throws Exception {
        // The id held before setUserId, expected later as prevUserId.
        String anonymous = ElteNix.getUserId();
        ElteNix.customEvent("before", null);
        ElteNix.setUserId("alice");

        // No flush is called, so setUserId itself must send the event buffered before it, under
        // alice with the earlier id as prevUserId.
        JSONObject batch = backEnd.awaitBatch("ce", "before");
        assertEquals("alice", batch.getString("userId"));
        assertEquals(anonymous, batch.getString("prevUserId"));

        // Renaming alice to bob goes out as a ui metric and makes bob the active id.
        ElteNix.replaceUserId("alice", "bob");
        batch = backEnd.awaitBatch("ui", "bob");
        assertEquals("bob", batch.getString("userId"));
        assertEquals("alice", batch.getString("prevUserId"));
        assertEquals("bob", ElteNix.getUserId());
    }

    @Test
    public void theProfileGoesOutAndTheBackEndsProfileIsApplied() throws Exception {
        ElteNix.getActivePlayer().setGender(Gender.Male);
        ElteNix.getActivePlayer().setAge(25);
        ElteNix.sendBufferedEvents();
        // Gender is stored lower-case, so the batch is found by the quoted text male.
        JSONObject data = BackEnd.events(backEnd.awaitBatch("pl", "\"male\""), "pl").get(0).getJSONObject("data");
        assertEquals(25, data.getInt("age"));

        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Carol's profile on the back end has a birthday on the first day of the year thirty years
        // back, so on any day of this year the parsed age is 30.
        backEnd.profile("carol").put("gender", "female").put("birthday", (year - 30) + "-01-01");
        ElteNix.setUserId("carol");
        ElteNix.setUserId("carol");
        // The profile arrives asynchronously; wait up to about five seconds for it to show as
        // pending changes, then 100 ms more before the flush.
        for (int i = 0; i < 100 && !ElteNix.getActivePlayer().hasChanges(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        ElteNix.sendBufferedEvents();

        data = BackEnd.events(backEnd.awaitBatch("pl", "female"), "pl").get(0).getJSONObject("data");
        assertEquals(30, data.getInt("age"));
    }

    @Test
    public void nothingIsBufferedWhileTrackingIsOff() throws Exception {
        // An event buffered while tracking is off must never arrive, even after tracking is on
        // again.
        ElteNix.setTrackingEnabled(false);
        assertFalse(ElteNix.isTrackingEnabled());
        ElteNix.customEvent("off", null);
        ElteNix.setTrackingEnabled(true);
        ElteNix.customEvent("on", null);
        ElteNix.sendBufferedEvents();

        List<String> names = new ArrayList<>();
        // The quoted text matches the name on exactly, not off.
        for (JSONObject event : BackEnd.events(backEnd.awaitBatch("ce", "\"on\""), "ce")) {
            names.add(event.getString("name"));
        }
        assertEquals(Arrays.asList("on"), names);
    }

    private static HashMap<String, Integer> balance(int gold) {
        HashMap<String, Integer> balance = new HashMap<>();
        balance.put("gold", gold);
        return balance;
    }

    /** The entries of an aggregated metric's events in a batch. */
    private static List<JSONObject> entries(JSONObject batch, String code) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject event : BackEnd.events(batch, code)) {
            // Each aggregated event keeps its items in an entries array; all are gathered in batch
            // order.
            JSONArray array = event.getJSONArray("entries");
            for (int i = 0; i < array.length(); i++) {
                entries.add(array.getJSONObject(i));
            }
        }
        return entries;
    }
}
