/*
 * Holds per-level economy counters: the balance, spent, earned and bought amounts per currency,
 * plus the level number, a "new" flag and the time the level was first marked new. Code in the
 * same package updates the counters through package-private adders and reads them back through
 * getters. It uses copy to carry a level into another storage and clearCounters to empty it.
 */
package com.eltenix.core.logic;

import com.eltenix.core.utils.DeviceUtils;

import java.io.Serializable;
import java.util.HashMap;

public class LevelData implements Serializable {

    private static final long serialVersionUID = 5L;

    private static final String TAG = LevelData.class.getSimpleName();

    private boolean newFlag = false;
    private long timestamp = 0;
    private int level = 1;
    private HashMap<String, Integer> balance = new HashMap<String, Integer>();
    private HashMap<String, Integer> spent = new HashMap<String, Integer>();
    private HashMap<String, Integer> earned = new HashMap<String, Integer>();
    private HashMap<String, Integer> bought = new HashMap<String, Integer>();

    private long startTime;
    private long endTime;
    private long sessionId;

    public LevelData(int level, boolean newFlag) {
        this();
        this.level = level;
        setNew(newFlag);
    }

    public LevelData() {

    }

    /**
     * The flag latches: once it is true, later calls do nothing, so timestamp and sessionId record
     * the first time the level was marked new. A false argument while the flag is unset also
     * changes nothing.
     */
    public void setNew(boolean val) {
        if (!newFlag) {
            newFlag = val;
            if (newFlag) {
                timestamp = DeviceUtils.getCurrentUnixTime();
                // Reads the session time of SDKClient's active data storage at the moment the
                // level first becomes new.
                sessionId = SDKClient.getInstance().getUsersStorages().getActiveDataStorage().getSessionTime();
            }
        }
    }

    /**
     * Adds amount to the running total for the currency, creating the entry when it is absent;
     * e.g. addSpent("gold",5) then addSpent("gold",3) leaves gold=8. addEarned and addBought
     * follow the same pattern on their own maps, and int overflow wraps.
     */
    void addSpent(String currency, int amount) {
        if (spent.containsKey(currency)) {
            Integer val = spent.get(currency);
            spent.put(currency, val + amount);
        } else {
            spent.put(currency, amount);
        }
    }

    void addEarned(String currency, int amount) {
        if (earned.containsKey(currency)) {
            Integer val = earned.get(currency);
            earned.put(currency, val + amount);
        } else {
            earned.put(currency, amount);
        }
    }

    void addBought(String currency, int amount) {
        if (bought.containsKey(currency)) {
            Integer val = bought.get(currency);
            bought.put(currency, val + amount);
        } else {
            bought.put(currency, amount);
        }
    }

    /**
     * A null argument keeps the current balance. Otherwise the given map itself is stored, not a
     * copy, so later changes by the caller show up here.
     */
    void setBalance(HashMap<String, Integer> balance) {
        if (balance != null)
            this.balance = balance;
    }

    public int getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isNew() {
        return newFlag;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nLevel: " + level);
        sb.append("\nTimestanp: " + timestamp);
        sb.append("\nIsNew: " + newFlag);
        sb.append("\nBalance: " + balance.toString());
        sb.append("\nSpent: " + spent.toString());
        sb.append("\nEarned: " + earned.toString());
        sb.append("\nBought: " + bought.toString());

        return sb.toString();
    }

    HashMap<String, Integer> getBalance() {
        return balance;
    }

    HashMap<String, Integer> getEarned() {
        return earned;
    }

    HashMap<String, Integer> getSpent() {
        return spent;
    }

    HashMap<String, Integer> getBought() {
        return bought;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The copy is not new and has a zero timestamp, so MetricsStorage.putLevelData writes none of
     * its level data until it is marked new again. The counter maps are shallow clones, which is
     * enough because Integer values are immutable. sessionId is not copied and stays zero.
     */
    LevelData copy() {
        LevelData copy = new LevelData();
        copy.level = level;
        copy.newFlag = false;
        copy.timestamp = 0;
        copy.balance = (HashMap<String, Integer>) balance.clone();
        copy.earned = (HashMap<String, Integer>) earned.clone();
        copy.spent = (HashMap<String, Integer>) spent.clone();
        copy.bought = (HashMap<String, Integer>) bought.clone();
        copy.startTime = startTime;
        copy.endTime = endTime;

        return copy;
    }

    long getSessionId() {
        return sessionId;
    }

    /**
     * Empties the four maps in place, which also empties any map a caller got from the getters or
     * passed to setBalance.
     */
    void clearCounters() {
        this.balance.clear();
        this.earned.clear();
        this.spent.clear();
        this.bought.clear();
    }

}
