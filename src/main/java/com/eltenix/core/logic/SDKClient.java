/*
 * Lazily created singleton holding the library's state: the application context, the
 * StorageManager with the keys, saved state and config, and the DeferredQueue the facade posts
 * into. Before init the manager is null, so the getters return null and isInitialized returns
 * false. The session, send, level and currency methods dereference it directly and need init to
 * have run. Tracking goes to the active user's UsersStorage, and trackMetric starts a send once
 * the buffered count reaches the manager's limit.
 */
package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.support.ActivityLifecycleTracker;
import com.eltenix.core.logic.support.DeferredQueue;
import com.eltenix.core.logic.support.InitValidator;
import com.eltenix.core.logic.support.StorageManager;
import com.eltenix.core.utils.config.RemoteConfigListener;
import com.eltenix.core.utils.config.RemoteConfigLoader;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The library's state behind the ElteNix facade: its storages, its deferred calls and its session.
 */
public class SDKClient {

    private static SDKClient instance;

    private final DeferredQueue deferredQueue = new DeferredQueue();
    private Context context;
    private StorageManager storageManager;

    /**
     * Synchronized so that threads calling it for the first time at the same moment share one
     * instance.
     */
    public static synchronized SDKClient getInstance() {
        if (instance == null) {
            instance = new SDKClient();
        }
        return instance;
    }

    /**
     * Starts the library once, with valid keys: loads the saved state, sets up the user, tracks the
     * app's activities, asks the back end for the config, then runs the calls made meanwhile.
     */
    public void init(Context context, String appKey, String secretKey) {
        // The validator also gets the current manager, which is null on the first call. On
        // rejection nothing changes and the deferred calls stay queued.
        if (!new InitValidator().isValidInit(context, appKey, secretKey, storageManager)) {
            return;
        }
        // The application context is kept rather than the caller's, and the cast to Application
        // below relies on it.
        this.context = context.getApplicationContext();
        storageManager = new StorageManager.Builder(this.context)
                .setAppKey(appKey)
                .setSecretKey(secretKey)
                .build();
        storageManager.load();
        storageManager.initializeUser();
        ((Application) this.context).registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());

        // The listener captures this manager in a final local rather than reading the field.
        final StorageManager manager = storageManager;
        RemoteConfigLoader.getInstance().load(new RemoteConfigListener() {
            @Override
            public void onLoaded(JSONObject json) {
                manager.setConfig(new NetworkStorage(json));
            }
        });
        // Pending facade calls run only after the manager and user are set up, since their tasks
        // go through getUsersStorages.
        deferredQueue.runPending();
    }

    public Context getContext() {
        return context;
    }

    public DeferredQueue getDeferredQueue() {
        return deferredQueue;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public UsersStorage getUsersStorages() {
        return storageManager == null ? null : storageManager.getUserStorage();
    }

    public NetworkStorage getNetworkStorage() {
        return storageManager == null ? null : storageManager.getConfig();
    }

    public boolean isInitialized() {
        // A non-null manager is not enough; it must also report itself ready.
        return storageManager != null && storageManager.isReady();
    }

    public void startSession() {
        getUsersStorages().checkSessionStart();
    }

    /**
     * Tracks the session's engagement, then saves the state.
     */
    public void endSession() {
        getUsersStorages().trackEngagement();
        // Saving after the engagement metric is tracked puts that metric into the saved state.
        storageManager.save();
    }

    public void sendBufferedEvents() {
        storageManager.sendBufferedEvents();
    }

    /**
     * Tracks the metric for the active user, and sends once the buffered events reach the limit.
     */
    public void trackMetric(Metric metric) {
        UsersStorage users = getUsersStorages();
        users.trackMetric(metric);
        // With a limit of 10 and 9 events already buffered, the tenth tracked metric triggers a
        // send.
        if (users.getTotalEventCount() >= storageManager.getEventLimit()) {
            sendBufferedEvents();
        }
    }

    public void setLevel(int level, HashMap<String, Integer> balance) {
        getUsersStorages().setLevel(level, balance, true);
    }

    public void setCurrentLevel(int level) {
        getUsersStorages().setCurrentLevel(level);
    }

    public boolean isLevelProcessed(int level) {
        return getUsersStorages().isLevelProcessed(level);
    }

    public void addProcessedLevel(int level) {
        getUsersStorages().addProcessedLevel(level);
    }

    public void addEarned(int amount, String currency) {
        UsersStorage users = getUsersStorages();
        // The amount goes to the level that UsersStorage holds as current when this runs.
        users.addEarned(users.getLevel(), amount, currency);
    }

    public void addSpent(int amount, String currency) {
        UsersStorage users = getUsersStorages();
        users.addSpent(users.getLevel(), amount, currency);
    }

    public void addBought(int amount, String currency) {
        UsersStorage users = getUsersStorages();
        users.addBought(users.getLevel(), amount, currency);
    }

    public void renameUser(String oldUserId, String newUserId) {
        getUsersStorages().renameUser(oldUserId, newUserId);
    }

    public void setActiveUserId(String userId) {
        getUsersStorages().setActiveUserId(userId);
    }
}
