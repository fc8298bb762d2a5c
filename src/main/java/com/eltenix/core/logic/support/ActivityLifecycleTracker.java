/*
 * Turns activity lifecycle callbacks into SDK session start and end calls. Each activity's started
 * state is kept by hash code. When every tracked activity is stopped the session ends, and the
 * next started activity begins a new one. One session is started at construction, before any
 * callback arrives.
 */
package com.eltenix.core.logic.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;

import java.util.HashMap;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * True from endSessionTracking until the next start; onActivityPaused also clears it.
     */
    private boolean sessionEnded;
    private HashMap<Integer, Boolean> activityStates;

    public ActivityLifecycleTracker() {
        sessionEnded = true;
        activityStates = new HashMap<Integer, Boolean>();
        startSessionTracking();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStates.put(activity.hashCode(), true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityStates.put(activity.hashCode(), true);

        // Only a start that follows an ended session opens a new one, so moving between activities
        // keeps the current session.
        if (sessionEnded) {
            startSessionTracking();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //empty
    }

    @Override
    public void onActivityPaused(Activity activity) {
        sessionEnded = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stopped activity stays in the map as false until it is destroyed, so it does not block
        // the all-stopped check.
        activityStates.put(activity.hashCode(), false);
        if (allActivitiesStopped()) {
            endSessionTracking();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //empty
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStates.remove(activity.hashCode());
    }

    private void startSessionTracking() {
        SDKClient.getInstance().startSession();
        sessionEnded = false;
    }

    private void endSessionTracking() {
        SDKClient.getInstance().endSession();
        sessionEnded = true;
    }

    private boolean allActivitiesStopped() {
        // An empty map counts as all stopped.
        for (Boolean started : activityStates.values()) {
            if (started) {
                return false;
            }
        }

        return true;
    }
}
