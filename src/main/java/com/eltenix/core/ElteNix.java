/*
 * Static facade over the SDKClient singleton. Each report call wraps its work in a Runnable and
 * hands it to the client's DeferredQueue, which SDKClient.init drains with runPending once it is
 * set up. The getters instead read the client directly and fall back to null or false while it is
 * not initialized. A currency accrual both tracks a metric and adds to the current level's earned
 * counter, while spent and bought amounts only change the level's counters.
 */
package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.people.PeopleData;

import java.util.HashMap;

/**
 * The library's entry point: an app starts it with its keys and reports through these calls. Calls
 * made before the start wait until it is done.
 */
public final class ElteNix {

    /**
     * Only returned by getSdkVersion; nothing here sends it.
     */
    private static final String SDK_VERSION = "1.0.0";

    private ElteNix() {
    }

    /**
     * SDKClient.init returns without changing anything when InitValidator rejects the context, the
     * keys or the current storage state.
     */
    public static void init(Context context, String appKey, String secretKey) {
        SDKClient.getInstance().init(context, appKey, secretKey);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The active user's profile, whose changes go out with the next batch; null until started.
     */
    public static PeopleData getActivePlayer() {
        SDKClient client = SDKClient.getInstance();
        return client.isInitialized() ? client.getUsersStorages().getActiveDataStorage().getPeople() : null;
    }

    public static void sendBufferedEvents() {
        // Goes through the deferred queue like the reports, so a call made before init waits with
        // them instead of reaching a storage manager that is still null.
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().sendBufferedEvents();
            }
        });
    }

    public static void customEvent(final String name, final CustomEventParams params) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // The params object is captured by reference and read only when the task runs, so
                // changing it after customEvent returns can change what gets tracked.
                SDKClient.getInstance().trackMetric(new CustomEvent(name, params));
            }
        });
    }

    public static void realPayment(final String paymentId, final float inAppPrice, final String inAppName,
                                   final String inAppCurrencyISOCode) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // RealPaymentMetric takes the item name first, then the payment id, price and
                // currency code, unlike this method's order.
                SDKClient.getInstance().trackMetric(new RealPaymentMetric(inAppName, paymentId, inAppPrice, inAppCurrencyISOCode));
            }
        });
    }

    /**
     * Tracked as an accrual, and counted as earned on the current level.
     */
    public static void currencyAccrual(final String currencyName, final int amount) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient client = SDKClient.getInstance();
                client.trackMetric(new CurrencyAccrualMetric(amount, currencyName));
                // The level is looked up when the task runs, so the amount lands on whichever
                // level is current at that moment.
                client.addEarned(amount, currencyName);
            }
        });
    }

    public static void currencySpent(final String currencyName, final int amount) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // Unlike currencyAccrual, no metric is tracked; only the current level's spent
                // counter changes.
                SDKClient.getInstance().addSpent(amount, currencyName);
            }
        });
    }

    public static void currencyBought(final String currencyName, final int amount) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().addBought(amount, currencyName);
            }
        });
    }

    public static void setCurrentLevel(final int level) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // Sets the level without a balance and without marking it processed, so a later
                // levelUp for the same level is still reported.
                SDKClient.getInstance().setCurrentLevel(level);
            }
        });
    }

    /**
     * Reports reaching the level, with the player's balance; a level is reported once.
     */
    public static void levelUp(final int level, final HashMap<String, Integer> balance) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient client = SDKClient.getInstance();
                // The check and the mark run in the same task, so a second levelUp(2, ...) finds
                // level 2 processed and is dropped, balance included.
                if (!client.isLevelProcessed(level)) {
                    client.setLevel(level, balance);
                    client.addProcessedLevel(level);
                }
            }
        });
    }

    public static void setUserId(final String userId) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().setActiveUserId(userId);
            }
        });
    }

    /**
     * The id that the active user's events are sent under; null until started.
     */
    public static String getUserId() {
        SDKClient client = SDKClient.getInstance();
        return client.isInitialized() ? client.getUsersStorages().getActiveDataStorage().getUserId() : null;
    }

    public static void replaceUserId(final String oldId, final String newId) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().renameUser(oldId, newId);
            }
        });
    }

    public static void setTrackingEnabled(final boolean enabled) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                SDKClient.getInstance().getStorageManager().setTrackingEnabled(enabled);
            }
        });
    }

    public static boolean isTrackingEnabled() {
        SDKClient client = SDKClient.getInstance();
        // Short-circuits so the storage manager, null before init, is never dereferenced.
        return client.isInitialized() && client.getStorageManager().isTrackingEnabled();
    }

    private static void enqueue(Runnable task) {
        // Every queued call shares the single DeferredQueue owned by the client singleton.
        SDKClient.getInstance().getDeferredQueue().enqueue(task);
    }
}
