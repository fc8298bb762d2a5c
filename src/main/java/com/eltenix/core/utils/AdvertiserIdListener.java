/*
 * Called with the advertising id, or null when none was found, and its tracking flag.
 */
package com.eltenix.core.utils;

public interface AdvertiserIdListener {

    void onAdvertiserIdReceived(String advertiserID, boolean isLimitAdTrackingEnabled);
}
