/*
 * Checks the SDK start arguments and logs the first reason they fail.
 */
package com.eltenix.core.logic.support;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class InitValidator {

    public boolean isValidInit(Context context, String appKey, String secretKey, StorageManager storage) {
        // The argument checks run only when the storage is null or not ready; a ready storage
        // returns false at once without logging.
        if (storage == null || !storage.isReady()) {
            // ICE_CREAM_SANDWICH is the lowest version this check accepts. Only the first failing
            // check is logged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Log.e("ElteNix", "Device api < ICE_CREAM_SANDWICH, sdk take off");
            } else if (context == null) {
                Log.e("ElteNix", "Context is null");
            } else if (appKey == null || appKey.equals("")) {
                Log.e("ElteNix", "Application key is null or empty");
            } else if (secretKey == null || secretKey.equals("")) {
                Log.e("ElteNix", "Secret key is null or empty");
            } else {
                return true;
            }
        }

        return false;
    }
}
