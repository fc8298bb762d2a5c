/*
 * Owns the persisted SDK state: a NetworkStorage with server config and a UsersStorage with users
 * and pending metrics, read from files by load and written back by save. The Builder sets the
 * keys. load has to run before initializeUser and the tracking methods, which use userStorage with
 * no null check. Once both storages are present, sendBufferedEvents hands the config to
 * UsersStorage.flush.
 */
package com.eltenix.core.logic.support;

import android.content.Context;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UserData;
import com.eltenix.core.logic.UsersStorage;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.TrackingPolicy;
import com.eltenix.core.utils.log.CoreLog;

public class StorageManager {

    private final Context context;

    private String appKey;
    private String secretKey;
    private UsersStorage userStorage;
    private NetworkStorage configStorage;

    private StorageManager(Context context) { this.context = context; }

    public void setConfig(NetworkStorage config) {
        configStorage = config;
    }

    public boolean isReady() {
        return userStorage != null && configStorage != null;
    }

    public String getAppKey() { return appKey; }

    public String getSecretKey() { return secretKey; }

    public Context getContext() { return context; }

    public UsersStorage getUserStorage() { return userStorage; }

    public NetworkStorage getConfig() { return configStorage; }

    public void sendBufferedEvents() {
        if (isReady()) userStorage.flush(context, configStorage);
    }

    public int getEventLimit() {
        // Falls back to a limit of 10 events while no config is loaded.
        return configStorage != null ? configStorage.getMaxEventsCount() : 10;
    }

    public String getActiveUserId() { return userStorage != null ? userStorage.getActiveUserId() : null; }

    public void initializeUser() {
        // A count of 0 means no active user id, so setup starts as the anonymous user; otherwise
        // the stored active user's session resumes. After either path the per-level metrics are
        // reset and the advertising id is synced.
        if (userStorage.getUsersCount() == 0) {
            userStorage.setActiveUserId("");
        } else {
            userStorage.initUserSession();
        }
        userStorage.resetSession();
        userStorage.syncAdvertisingId();

        // firstRun is transient in UsersStorage, so it is set again here on each launch the policy
        // reports as first.
        if (TrackingPolicy.isFirstLaunch(context)) {
            userStorage.setFirstRun(true);
        }
    }

    public void setTrackingEnabled(boolean enabled) {
        userStorage.setTrackingEnabled(enabled);
    }

    public boolean isTrackingEnabled() {
        return userStorage.isTrackingEnabled();
    }

    public void load() {
        configStorage = IOUtils.loadStorage(context,
                NetworkStorage.class,
                NetworkStorage.STORAGE_NAME,
                true);

        // The file name must match the one save writes, or saved users would not be found.
        userStorage = IOUtils.loadStorage(context,
                UsersStorage.class,
                "UsersStorages",
                true);

        migrateLegacyStorage();
    }

    public void save() {
        try {
            IOUtils.saveStorage(context, configStorage,
                    NetworkStorage.STORAGE_NAME, true);
            IOUtils.saveStorage(context, userStorage,
                    "UsersStorages", true);
        } catch (Exception e) {
            // Errors from either write are logged at debug level and not rethrown.
            CoreLog.d("ElteNix", e.getMessage());
        }
    }

    private void migrateLegacyStorage() {
        // Runs only when a legacy UserData file exists. Its data is merged under the legacy user
        // id, and the legacy client and install ids become the app and secret keys.
        if (IOUtils.isStorageExist(context, UserData.TAG)) {
            UserData legacyUserData = IOUtils.loadDataStorage(context);
            MetricsStorage legacyMetricsStorage = IOUtils.loadStorage(context,
                    MetricsStorage.class, MetricsStorage.NAME, true);
            String legacyUserId = legacyUserData.getUserId();
            legacyMetricsStorage.setUserId(legacyUserId);
            // The metrics take the legacy level so that their level-scoped data matches UserData.
            legacyMetricsStorage.setLevel(legacyUserData.getLevel(), null, false);

            userStorage.putDataStorage(legacyUserId, legacyUserData);
            userStorage.putMetricsStorage(legacyUserId, legacyMetricsStorage);
            userStorage.setAppKey(legacyUserData.getClientId());
            userStorage.setSecretKey(legacyUserData.getInstallId());

            // Legacy files are deleted only after the merge is saved, so the migration runs at most
            // once and loses nothing.
            save();
            IOUtils.deleteStorage(context, UserData.TAG);
            IOUtils.deleteStorage(context, MetricsStorage.NAME);
        }
    }

    public static class Builder {
        /**
         * Writes straight into one StorageManager, so every build call returns the same instance.
         */
        private StorageManager storageManager;

        public Builder(Context context) { storageManager = new StorageManager(context); }

        public Builder setAppKey(String key) {
            storageManager.appKey = key;
            return this;
        }

        public Builder setSecretKey(String secret) {
            storageManager.secretKey = secret;
            return this;
        }

        public StorageManager build() { return storageManager; }
    }
}
