/*
 * Keeps per-user analytics state keyed by user id: one UserData and one MetricsStorage per id,
 * with the empty string standing for the anonymous device user. setActiveUserId and getLevel
 * create missing storages for the active id, and getActiveDataStorage creates a missing UserData.
 * The track, level and currency calls all read the storages stored under activeUserId. Metrics
 * pass through trackMetricFor, which checks the tracking flag and routes progression metrics
 * through UserData. flush swaps in a fresh MetricsStorage, queues the old one on the user data and
 * hands every queued storage to MetricsSender.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionMetric;
import com.eltenix.core.data.metrics.simple.ApplicationInfo;
import com.eltenix.core.data.metrics.simple.DeviceInfo;
import com.eltenix.core.data.metrics.simple.SessionStart;
import com.eltenix.core.data.metrics.simple.UserEngagement;
import com.eltenix.core.data.metrics.simple.UserInfo;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.config.AgeParser;
import com.eltenix.core.utils.config.RemoteConfigListener;
import com.eltenix.core.utils.config.RemoteConfigLoader;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsersStorage implements Serializable
{
	/**
	 * Must equal the value in effect when stored bytes were written, or Java deserialization of a
	 * saved storage fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 5L;
	/**
	 * The key "" holds the anonymous user until setActiveUserId moves that entry under a real id.
	 */
	private HashMap<String, UserData> dataStorages;
	/**
	 * Keyed the same way as dataStorages; each entry is the user's current unsent batch, replaced
	 * on every flush.
	 */
	private HashMap<String, MetricsStorage> metricsStorages;
	/**
	 * Null only until setActiveUserId or getLevel runs; getLevel turns null into "".
	 */
	private String activeUserId;
	/**
	 * Transient, so it reads false after deserialization and has to be set again on each launch.
	 */
	private transient boolean firstRun;
	/**
	 * Holds TRACKING_ON or TRACKING_OFF and is serialized with the object, so an opt-out survives
	 * restarts.
	 */
	private int trackingStatus;
	private String appKey;
	private String secretKey;
	
	public UsersStorage() {
		dataStorages = new HashMap<String, UserData>();
		metricsStorages = new HashMap<String, MetricsStorage>();

		// A fresh storage starts with tracking enabled.
		trackingStatus = TRACKING_ON;
	}

    //------------------------User------------------------
	
	public void setActiveUserId(String userId) {
        // Takes the switch branch when no user is active yet or a different non-null id is given.
        // Ids compare case-insensitively, so "Bob" after "bob" counts as the same user and only
        // re-syncs and resumes the session. A null id while a user is active also goes to the else
        // branch.
        if (activeUserId == null || (!activeUserId.equalsIgnoreCase(userId) && userId != null)) {
            activeUserId = userId;

            // Anonymous data moves only when the target id has no storage yet, so an existing
            // user's entry is not overwritten by it.
            if (dataStorages.get("") != null && dataStorages.get(userId) == null) {
                migrateAnonymousUser(userId);
            }

            // Creates whichever of the two storages is still missing; after a migration both exist
            // and nothing new is made.
            ensureStorages(userId);

            CoreLog.i("ElteNix", "Set active userId to " + userId);

            UserData dataStorage = dataStorages.get(activeUserId);
            // A named user gets a session id from the current Unix time once; the anonymous user
            // keeps 0.
            if (dataStorage.getSessionId() == 0 && !activeUserId.equals("")) {
                dataStorage.setSessionId(DeviceUtils.getCurrentUnixTime());
            }

            // syncAdvertisingId does anything only while the anonymous user is active, and it is
            // called on both branches.
            syncAdvertisingId();
            sendDeviceAndUserInfo();
        } else {
            syncAdvertisingId();
            initUserSession();
        }
    }

    private void ensureStorages(String userId) {
        if (dataStorages.get(userId) == null) {
            createDataStorage(userId);
        }
        if (metricsStorages.get(userId) == null) {
            createMetricsStorage(userId);
        }
    }

    /**
     * Re-keys the anonymous storages under userId, keeping the old device-derived id as the
     * referrer and previous id.
     */
    private void migrateAnonymousUser(String userId) {
        UserData data = dataStorages.get("");
        MetricsStorage metrics = metricsStorages.get("");

        // The old id is read into both fields before setUserId overwrites it.
        data.setReferrer(data.getUserId());
        metrics.setPrevUserId(data.getUserId());
        data.setUserId(userId);
        metrics.setUserId(userId);

        dataStorages.remove("");
        metricsStorages.remove("");
        dataStorages.put(userId, data);
        metricsStorages.put(userId, metrics);
    }

	/**
	 * Resends the info metrics, then asks RemoteConfigLoader for profile fields.
	 */
	public void initUserSession() {
		sendDeviceAndUserInfo();
		subscribeToProfileData();
	}
	
	private void subscribeToProfileData() {
		RemoteConfigLoader configLoader = RemoteConfigLoader.getInstance();
		// The listener writes to ElteNix.getActivePlayer(), not to this storage, whenever the
		// loader calls onLoaded.
		configLoader.load(new RemoteConfigListener() {
			@Override
			public void onLoaded(JSONObject json) {
				String gender = json.optString("gender");
				String birthday = json.optString("birthday");
				
				if (gender != null) {
					// Any string other than exactly "male" or "female", including an empty one,
					// maps to Gender.Unknown; the match is case-sensitive.
					Gender playerGender = gender.equals("male") ? Gender.Male : gender.equals("female") ? Gender.Female : Gender.Unknown;
					ElteNix.getActivePlayer().setGender(playerGender);
				}
				
				if (birthday != null) {
					AgeParser ageParser = new AgeParser();
					// Only a positive parsed age is applied, so a result of 0 or below leaves the
					// player's age unchanged.
					int age = ageParser.parseAge(birthday);
					if (age > 0) ElteNix.getActivePlayer().setAge(age);
				}
			}
		});
	}

    public void syncAdvertisingId() {
        // Named users keep their own id; only the anonymous user follows the advertising id.
        if (!"".equals(activeUserId)) {
            return;
        }

        UserData data = getActiveDataStorage();
        MetricsStorage metrics = getActiveMetricsStorage();
        String oldId = data.getUserId();
        String newId = DeviceUtils.CurrentAdId;

        // Nothing changes when either id is null or the two match case-insensitively. Otherwise
        // both storages take the new id, keep the old one as referrer and previous id, and a
        // UserInfo under the new id is sent at once.
        if (newId != null && oldId != null && !oldId.equalsIgnoreCase(newId)) {
            data.setUserId(newId);
            metrics.setUserId(newId);

            data.setReferrer(oldId);
            metrics.setPrevUserId(oldId);

            trackMetricFor(new UserInfo(SDKClient.getInstance().getContext(), newId, data.getSessionId()), data.getLevel());
            SDKClient.getInstance().sendBufferedEvents();
        }
    }

	/**
	 * Queues application and device info, then user info, and flushes the buffer in one pass.
	 */
	public void sendDeviceAndUserInfo() {
		Context context = SDKClient.getInstance().getContext();
		trackMetricFor(new ApplicationInfo(context), getLevel());
		trackMetricFor(new DeviceInfo(context), getLevel());

        if ("".equals(activeUserId)) {
            String userId = null;
            // The anonymous user is reported by advertising id when one is known, otherwise by
            // device id, always with session id 0.
            if(DeviceUtils.CurrentAdId == null) {
                userId = DeviceUtils.getDeviceId(context);
            } else {
                userId = DeviceUtils.CurrentAdId;
            }

            trackMetricFor(new UserInfo(context, userId, 0), getLevel());
        } else {
            // Relies on the named user already having a UserData entry, which setActiveUserId
            // creates.
            long sessionId = dataStorages.get(activeUserId).getSessionId();
            trackMetricFor(new UserInfo(context, activeUserId, sessionId), getLevel());
        }

		SDKClient.getInstance().sendBufferedEvents();
	}

    boolean hasDataFor(String key) {
        // Returns true at the first UserData whose tryMarkKey accepts the key; later storages are
        // not asked.
        for (UserData storage : dataStorages.values()) {
            if (storage.tryMarkKey(key)) {
                return true;
            }
        }

        return false;
    }

    private MetricsStorage switchMetricsStorage() {
        // Replaces the active user's batch with a fresh one at the current level and returns the
        // old one for sending. The new batch copies the levels above the current one from the old
        // batch and takes its ids from UserData.
        MetricsStorage oldMetrics = metricsStorages.get(activeUserId);
        MetricsStorage newMetrics = new MetricsStorage(getLevel());
        UserData data = getActiveDataStorage();

        metricsStorages.put(activeUserId, newMetrics);

        newMetrics.copyLevelsAbove(getLevel(), oldMetrics);
        newMetrics.setUserId(data.getUserId());
        newMetrics.setPrevUserId(data.getReferrer());

        String oldId = oldMetrics.getUserId();
        // The outgoing batch is labelled with the resolved id: for the key "" that is the
        // advertising id, or the device id when the advertising id is empty.
        String newId = resolveUserId(activeUserId);
        oldMetrics.setUserId(newId);

        // The previous id is recorded only when the label really changes, e.g. a batch stamped
        // with an old advertising id that now resolves to a new one.
        if (oldId != null && !oldId.equals(newId)) {
            oldMetrics.setPrevUserId(oldId);
        }

        return oldMetrics;
    }

//------------------------Track------------------------

	boolean trackMetric(Metric metric) {
		// getLevel() is evaluated before trackMetricFor runs, and it creates the storages when the
		// active user has no UserData yet.
		return trackMetricFor(metric, getLevel());
	}

	private boolean trackMetricFor(Metric metric, int level) {
        // Progression metrics are not stored one by one: each is merged into UserData, and the
        // combined ProgressionMetric goes to MetricsStorage. Every other metric is stored with the
        // user's current progression keys. Returns false when tracking is off, otherwise the
        // MetricsStorage result.
        if (!isTrackingEnabled()) {
            CoreLog.i("ElteNix", "Tracking was disabled for this device");
            return false;
        }

		UserData userData = dataStorages.get(activeUserId);
		
		if (!(metric instanceof ProgressionMetric)) {
			ArrayList<String> keys = userData.getProgressionKeys();
			MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
			return metricsStorage.addMetricWithKeys(level, metric, keys);
		} else {
			userData.addProgression((ProgressionMetric) metric);
			ProgressionMetric progressions = userData.getProgressions();
			MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
			return metricsStorage.addMetric(level, progressions);
		}
	}

	//------------------------Session------------------------

	void checkSessionStart() {
		// Starts a session when none is recorded or the gap since the time trackEngagement last
		// stored reaches the server timeout. Example: stored 1000, now 2800, timeout 1800 gives
		// 1800 >= 1800, so a SessionStart is tracked and flushed.
		UserData userData = getActiveDataStorage();
		
		NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
		long lastSessionTime = userData.getFirstSeenTime();
		long now = DeviceUtils.getCurrentUnixTime();
		long sessionTimeOut = networkStorage.getSessionTimeout();
		
		if (isNewSession(now, lastSessionTime, sessionTimeOut)) {
			trackMetric(new SessionStart(now));
			ElteNix.sendBufferedEvents();
			userData.setSessionTime(now);
		}

		// The last-seen time is updated on every call, new session or not; trackEngagement
		// measures from it.
		userData.setLastSeenTime(now);
	}

	private boolean isNewSession(long now, long storedSessionTime, long sessionTimeOut) {
		// A stored time of 0 means no session has been recorded yet, and it always starts one.
		return storedSessionTime == 0 || (now - storedSessionTime) >= sessionTimeOut;
	}

	//------------------------UserEngagement------------------------

	void trackEngagement() {
		// Reports the time since checkSessionStart last stamped the user as one UserEngagement;
		// e.g. last seen 1000 and now 1060 tracks 60. A zero or negative gap tracks nothing.
		UserData userData = getActiveDataStorage();

		long now           = DeviceUtils.getCurrentUnixTime();
		long lastSessionTime = userData.getLastSeenTime();

		long diff = now - lastSessionTime;
		if (diff > 0) {
			trackMetric(new UserEngagement(diff));
			ElteNix.sendBufferedEvents();
		}

		// Stored even when nothing was tracked; checkSessionStart measures its timeout from this
		// value.
		userData.setFirstSeenTime(now);
	}

	void addEarned(int level, int amount, String currency) {
		UserData userData = getActiveDataStorage();
		// Currency earned, spent and bought is recorded only while the user is flagged disabled;
		// setLevel sets the flag and setCurrentLevel clears it when the level changes.
		if (userData != null && userData.isDisabled()) {
			metricsStorages.get(activeUserId).addEarned(level, amount, currency);
		}
	}

	void addSpent(int level, int amount, String currency) {
		// Uses the same disabled-flag gate as addEarned.
		UserData userData = getActiveDataStorage();
		if (userData != null && userData.isDisabled()) {
			metricsStorages.get(activeUserId).addSpent(level, amount, currency);
		}
	}

	void addBought(int level, int amount, String currency) {
		UserData userData = getActiveDataStorage();
		if (userData != null && userData.isDisabled()) {
			metricsStorages.get(activeUserId).addBought(level, amount, currency);
		}
	}

    boolean isLevelProcessed(int level) {
        UserData userData = dataStorages.get(activeUserId);
        return userData.isLevelProcessed(level);
    }

	//------------------------Level------------------------

	public int getLevel() {
		// Also turns a null active id into "" and creates the storages when that user has no
		// UserData.
		if (activeUserId == null) {
			activeUserId = "";
		}

        if (dataStorages.get(activeUserId) == null) {
			ensureStorages(activeUserId);
		}

        UserData data = dataStorages.get(activeUserId);

        return data.getLevel();
    }

    int getTotalEventCount() {
        // Sums pending metrics, the people sync flag and buffered progressions; flush sends only
        // when this is above 0.
        if (activeUserId != null) {
            UserData dataStorage = dataStorages.get(activeUserId);
            MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
            return metricsStorage.size() + dataStorage.getPeopleSyncFlag() + dataStorage.getProgressionCount();
        } else {
            return 0;
        }
    }

	void setLevel(int level, HashMap<String, Integer> custom, boolean sendLevelUp) {
		// Sets the level on both storages; custom values and the level-up choice go only to
		// MetricsStorage.
		UserData userData = dataStorages.get(activeUserId);
        userData.setDisabled(true);
        userData.setLevel(level);

		MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
		metricsStorage.setLevel(level, custom, sendLevelUp);
	}

    void addProcessedLevel(int level) {
        UserData userData = dataStorages.get(activeUserId);
        userData.addProcessedLevel(level);
    }

	void setCurrentLevel(int level)
	{
        // Creates any missing storages first, so the two lookups below cannot return null.
        ensureStorages(activeUserId);
		UserData userData = dataStorages.get(activeUserId);
		MetricsStorage metricsStorage = metricsStorages.get(activeUserId);

		// On a real level change the per-level metrics are cleared and the flag is reset; a repeat
		// call with the same level keeps both.
		if (getLevel() != level) {
            getActiveMetricsStorage().resetLevels();
            userData.setDisabled(false);
        }

		userData.setLevel(level);
		metricsStorage.setLevel(level, null, false);
		
		CoreLog.i("ElteNix", "Set level " + level + " on user '" + activeUserId + "'");
	}

	void renameUser(final String oldUserId, final String newUserId) {
		// Moves both storages from oldUserId to newUserId and keeps the former id as referrer and
		// previous id. An entry already under newUserId is replaced. A UserInfo is sent only when
		// user data existed for the old id.
		UserData userStorage = dataStorages.get(oldUserId);
		MetricsStorage metricStorage = metricsStorages.get(oldUserId);
		
		if (userStorage != null) {
			dataStorages.remove(oldUserId);
			dataStorages.put(newUserId, userStorage);
			
			userStorage.setReferrer(userStorage.getUserId());
			userStorage.setUserId(newUserId);

			if (userStorage.getSessionId() == 0) {
				userStorage.setSessionId(DeviceUtils.getCurrentUnixTime());
			}
		}
		
		if (metricStorage != null) {
			metricsStorages.remove(oldUserId);
			metricsStorages.put(newUserId, metricStorage);
			
			metricStorage.setPrevUserId(metricStorage.getUserId());
			metricStorage.setUserId(newUserId);
		}
		
		// oldUserId must not be null here, or equals throws.
		if (oldUserId.equals(activeUserId)) {
			activeUserId = newUserId;
		}
		
		if (userStorage != null) {
			SDKClient client = SDKClient.getInstance();
			trackMetricFor(new UserInfo(client.getContext(), newUserId, userStorage.getSessionId()), dataStorages.get(newUserId).getLevel());
			client.sendBufferedEvents();

			CoreLog.i("ElteNix", "User '" + oldUserId + "' renamed to '" + newUserId + "'");
		}
	}

	public UserData getActiveDataStorage() {
		// Creates a bare UserData with no user id when missing, unlike createDataStorage, which
		// resolves one.
		UserData dataStorage = dataStorages.get(activeUserId);
		if (dataStorage == null) {
			dataStorage = new UserData();
			dataStorages.put(activeUserId, dataStorage);
		}
		return dataStorage;
	}
	
	private MetricsStorage getActiveMetricsStorage() {
		// Creates a bare MetricsStorage with no user id when missing, unlike createMetricsStorage.
		MetricsStorage metricsStorage = metricsStorages.get(activeUserId);
		if (metricsStorage == null) {
			metricsStorage = new MetricsStorage();
			metricsStorages.put(activeUserId, metricsStorage);
		}
		return metricsStorage;
	}
	
	public boolean isFirstRun()	{
		return firstRun;
	}

	public void setFirstRun(boolean isFirstRun)	{
		this.firstRun = isFirstRun;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append("ActiveUserId: " + activeUserId);
		for (Map.Entry<String, UserData> entry : dataStorages.entrySet()) {
			result.append("\n\t" + "DataStorage: ");
			result.append("\n\t\t" + entry.getValue().toString());
		}
		
		return result.toString();
	}
	
	public int getUsersCount() {
		// Returns 0 while no active id is set, even if storages were loaded;
		// StorageManager.initializeUser reads 0 as a cue for anonymous setup.
		if (activeUserId == null) {
			return 0;
		}
		
		return dataStorages.size();
	}
	
	//------------------------Storage------------------------

    public void flush(Context context, NetworkStorage networkStorage) {
        // Nothing is sent while the count is 0. Otherwise the current batch is detached, the
        // people metric is added when present, and the batch joins the storages UserData holds;
        // takeStorages then passes them all to MetricsSender.
        if (getTotalEventCount() > 0) {
            UserData data = getActiveDataStorage();
            MetricsStorage metricsStorage = switchMetricsStorage();
            PeopleMetric peopleMetric = getActiveDataStorage().getPeople().getMetric();

            if (peopleMetric != null) {
                metricsStorage.addMetricWithKeys(getLevel(), peopleMetric, data.getProgressionKeys());
            }

            data.addStorage(metricsStorage);

            MetricsSender.send(context, networkStorage, data.takeStorages());
        }
    }

    void restoreStorages(ArrayList<MetricsStorage> storages) {
        // Puts the given storages at the front of the active user's queue, ahead of the newer
        // ones.
        UserData data = getActiveDataStorage();
        data.prependStorages(storages);
    }

    public void resetSession() {
        // Clears the per-level metrics of the active batch, creating the batch if it is missing.
        getActiveMetricsStorage().resetLevels();
    }

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

    public void putDataStorage(String userId, UserData userStorage) {
        // A null key is stored as "", the anonymous user.
        if (userId == null) userId = "";
        // Fills a missing user id with the resolved id. Under a named key it also fills a missing
        // referrer with the advertising or device id. E.g. key "" with an empty id gets the
        // advertising id and no referrer.
        if (userStorage.getUserId() == null || userStorage.getUserId().length() == 0) {
            userStorage.setUserId(resolveUserId(userId));
        }
        String ref = userStorage.getReferrer();
        if (userId.length() > 0 && (ref == null || ref.length() == 0)) {
            userStorage.setReferrer(resolveUserId(null));
        }
        dataStorages.put(userId, userStorage);
    }

	public void putMetricsStorage(String userId, MetricsStorage metricsStorage) {
        if (userId == null) userId = "";
        // Fills a missing user id and, under a named key, a missing previous id, with the same
        // rules as putDataStorage.
        if (metricsStorage.getUserId() == null || metricsStorage.getUserId().length() == 0) {
            metricsStorage.setUserId(resolveUserId(userId));
        }
        String prevId = metricsStorage.getPrevUserId();
        if (userId.length() > 0 && (prevId == null || prevId.length() == 0)) {
            metricsStorage.setPrevUserId(resolveUserId(null));
        }
        metricsStorages.put(userId, metricsStorage);
	}

    public void setTrackingEnabled(boolean enabled) {
        this.trackingStatus = enabled ? TRACKING_ON : TRACKING_OFF;
    }

	public boolean isTrackingEnabled() {
		return trackingStatus == TRACKING_ON;
	}

    //------------------------private tools------------------------

    private String resolveUserId(String userId) {
        // A non-empty id is returned as is; null or "" falls back to the advertising id, then to
        // the device id when that is null or empty.
        String result = userId;
        if (userId == null || userId.length() == 0) {
            result = DeviceUtils.getAdvertiserID();
        }
        if (result == null || result.length() == 0) {
            result = DeviceUtils.getDeviceId(SDKClient.getInstance().getContext());
        }
        return result;
    }

    private void createMetricsStorage(String userId) {
        MetricsStorage metricsStorage = new MetricsStorage();
        // The map key stays the raw id ("" for anonymous), while the stored user id is the
        // resolved one.
        metricsStorage.setUserId(resolveUserId(userId));
        metricsStorages.put(userId, metricsStorage);
    }

    private void createDataStorage(String userId) {
        UserData dataStorage = new UserData();
        dataStorage.setUserId(resolveUserId(userId));
        dataStorages.put(userId, dataStorage);
    }

    /**
     * These are the values persisted in trackingStatus; changing them would make stored storages
     * read with the opposite setting.
     */
    private static final int TRACKING_ON = 0;
    private static final int TRACKING_OFF = 1;

	//------------------------Getters------------------------

	public String getAppKey() {
		return appKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getActiveUserId() {
		return activeUserId;
	}
}
