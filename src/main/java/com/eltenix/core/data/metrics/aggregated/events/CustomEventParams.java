/*
 * Collects named parameters for a custom event, up to a configurable limit, storing them in
 * numeric and string maps. Keys, and string values, are passed through StringEncoder before they
 * are stored. Each public put method checks the combined count before storing and logs a message
 * when the limit is reached. The package-private getters hand the maps to the event code.
 */
package com.eltenix.core.data.metrics.aggregated.events;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.utils.encoding.StringEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.HashMap;

public final class CustomEventParams implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String tag = CustomEventParams.class.getSimpleName();
    /**
     * Static and shared by all instances, so the most recently constructed object sets the limit
     * for every instance.
     */
    private static int maxParams = 10;
    private HashMap<String, Number> numberParams;
    private HashMap<String, String> stringParams;
    private HashMap<String, Long> longParams;

    public CustomEventParams() {
        this.numberParams = new HashMap<>();
        this.stringParams = new HashMap<>();
        this.longParams = new HashMap<>();
        NetworkStorage network = SDKClient.getInstance().getNetworkStorage();
        // With no NetworkStorage the limit falls back to 10; otherwise the value from
        // NetworkStorage is used.
        maxParams = network == null ? 10 : network.getMaxEventParams();
    }

    public void putInteger(String key, int value) {
        if (null != key) {
            if (canAddParam()) {
                // Ints, floats, doubles and longs, putLong included, all land in numberParams as
                // boxed Numbers.
                putNumberParam(key, value);
            } else {
                // With maxParams 10 and 10 keys stored, 10 < 10 fails and the value is dropped
                // with only this log line.
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    public void putString(String key, String value) {
        if (null != key) {
            if (canAddParam()) {
                // A null value passes the limit check but is then dropped silently by
                // putStringParam.
                putStringParam(key, value);
            } else {
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    public void putFloat(String key, float value) {
        if (null != key) {
            if (canAddParam()) {
                putNumberParam(key, value);
            } else {
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    public void putDouble(String key, double value) {
        if (key != null) {
            if (this.canAddParam()) {
                putNumberParam(key, value);
            } else {
                CoreLog.i(tag, "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    public void putLong(String key, long value) {
        if (null != key) {
            if (canAddParam()) {
                putNumberParam(key, value);
            } else {
                CoreLog.i("ElteNix", "You have exceeded the maximum number of arguments for the event. Maximum count is " + maxParams);
            }
        }
    }

    private void putStringParam(String key, String value) {
        if (key != null && value != null) {
            try {
                // Both key and value are encoded, so the stored key is the encoded form; an
                // encoding exception is logged and the parameter is not stored.
                stringParams.put(StringEncoder.encode(key, "UTF-8"), StringEncoder.encode(value, "UTF-8"));
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
    }

    private void putNumberParam(String key, Number value) {
        if (key != null && value != null) {
            try {
                // Only the key is encoded; numeric values are stored unchanged.
                numberParams.put(StringEncoder.encode(key, "UTF-8"), value);
            } catch (Exception e) {
                CoreLog.e("ElteNix", "", e);
            }
        }
    }

    private boolean canAddParam() {
        return paramCount() < maxParams;
    }

    /**
     * Counts keys across all three maps; putting an existing encoded key replaces its value
     * without raising the count.
     */
    int paramCount() {
        return numberParams.size() + stringParams.size() + longParams.size();
    }

    HashMap<String, Number> getNumberParams() {
        return this.numberParams;
    }

    HashMap<String, String> getStringParams() {
        return this.stringParams;
    }

    HashMap<String, Long> getLongParams() {
        return this.longParams;
    }

}
