/*
 * Gets the back end's config answer on the loader's background thread.
 */
package com.eltenix.core.utils.config;

import org.json.JSONObject;

public interface RemoteConfigListener {

    void onLoaded(JSONObject json);
}
