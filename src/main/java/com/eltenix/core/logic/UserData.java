/*
 * Holds persisted per-user state: identifiers, session and seen times, the current level, queued
 * MetricsStorage batches, lists of processed keys and levels, people data and progression metrics.
 * Storages form a queue: addStorage appends and caps it at 100, takeStorages hands the whole list
 * off and starts a new one, and prependStorages puts unsent batches back at the front. Null checks
 * on people, progressions and processedLevels recreate those fields when they are null.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionMetric;
import com.eltenix.core.logic.people.PeopleData;

import java.io.Serializable;
import java.util.ArrayList;

public class UserData implements Serializable{
    private static final long serialVersionUID = 2L;
    public static final String TAG = UserData.class.getSimpleName();

    private long sessionId;
    private long userIdTime;
    private long sessionTime;
    private long firstSeenTime;
    private long lastSeenTime;
    private boolean disabled;

    private String installId;
    private String clientId;
    private String referrer;
    private ReferralMetric referral;

    private boolean firstLaunch = false;
    private int level = 1;
    private String userId = "";
    private ArrayList<MetricsStorage> storages = new ArrayList<MetricsStorage>();
    private ArrayList<String> processedKeys = new ArrayList<String>();
    private ArrayList<Integer> processedLevels = new ArrayList<Integer>();
    private PeopleData people = new PeopleData();
    private ProgressionMetric progressions = new ProgressionMetric();

    /**
     * Storages containing an "al" metric are dropped rather than requeued. The rest go back in
     * their original order ahead of newer ones, and the 100 limit is not applied here.
     */
    synchronized void prependStorages(ArrayList<MetricsStorage> unsent) {
        ArrayList<MetricsStorage> kept = new ArrayList<MetricsStorage>();
        for (MetricsStorage m : unsent) {
            if (!m.containsMetricCode("al")) {
                kept.add(m);
            }
        }
        storages.addAll(0, kept);
    }

    /**
     * At 100 or more entries the oldest, at index 0, is dropped before the new one is appended.
     */
    synchronized void addStorage(MetricsStorage storage) {
        if (storages.size() >= 100) {
            removeOldestStorage();
        }
        storages.add(storage);
    }

    void addProcessedLevel(int level) {
        processedLevels.add(level);
    }

    private void removeOldestStorage() {
        if (storages.size() != 0) {
            storages.remove(0);
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns 1 when the people data has pending changes and 0 otherwise.
     */
    int getPeopleSyncFlag() {
        return (people != null && people.hasChanges()) ? 1 : 0;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * Reports whether key was already seen and records it when it was not, so the first call for a
     * key returns false and later calls return true. The lookup is linear in the list size.
     */
    boolean tryMarkKey(String key) {
        if (processedKeys.contains(key)) {
            return true;
        }
        processedKeys.add(key);
        return false;
    }

    /**
     * A null list is replaced with an empty one and reported as not processed.
     */
    boolean isLevelProcessed(int level) {
        if (processedLevels != null) {
            for (Integer next : processedLevels) {
                if (next == level) {
                    return true;
                }
            }
        } else {
            processedLevels = new ArrayList<Integer>();
        }
        return false;
    }

    public String getUserId() {
        return userId;
    }

    String getReferrer() {
        return referrer;
    }

    public String getInstallId() {
        return installId;
    }

    public String getClientId() {
        return clientId;
    }

    ReferralMetric getReferral() {
        return referral;
    }

    public PeopleData getPeople() {
        if(people == null)
            people = new PeopleData();

        return people;
    }

    /**
     * Hands off the current list itself and installs a new empty one under the lock, so storages
     * added afterwards go to the new list while the caller owns the old one.
     */
    synchronized ArrayList<MetricsStorage> takeStorages() {
        ArrayList<MetricsStorage> taken = storages;
        storages = new ArrayList<MetricsStorage>();
        return taken;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Setting the user id also resets userIdTime to zero.
     */
    void setUserId(String userId) {
        this.userId = userId;
        this.userIdTime = 0;
    }

    void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    void setReferral(ReferralMetric referral) {
        this.referral = referral;
    }

    @Override
    public String toString() {
        return "Level: " + level + " UserId: " + userId;
    }

    boolean addProgression(ProgressionMetric metric) {
        ensureProgressions();
        return progressions.add(metric);
    }

    int getProgressionCount() {
        ensureProgressions();
        return progressions.size();
    }

    void clearProgressions() {
        ensureProgressions();
        progressions.clear();
    }

    /**
     * Returns a copy, so callers cannot change the stored progressions. The other progression
     * methods act on the stored metric directly.
     */
    ProgressionMetric getProgressions() {
        ensureProgressions();
        return progressions.copy();
    }

    ArrayList<String> getProgressionKeys() {
        ensureProgressions();
        return progressions.getNames();
    }

    private void ensureProgressions() {
        if (progressions == null) {
            progressions = new ProgressionMetric();
        }
    }
    void setSessionTime(long time) {
        sessionTime = time;
    }
    
    public long getSessionTime() {
        return sessionTime;
    }
    
    long getFirstSeenTime() {
        return firstSeenTime;
    }
    
    void setFirstSeenTime(long time) {
        firstSeenTime = time;
    }

    long getLastSeenTime() {
        return lastSeenTime;
    }
    
    void setLastSeenTime(long time) {
        lastSeenTime = time;
    }

    boolean isDisabled() {
        return disabled;
    }

    void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

}
