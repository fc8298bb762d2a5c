/*
 * Derives a device id by hashing the Android id with SHA-1 and returning it as hex, or null when
 * there is no Android id to hash.
 */
package com.eltenix.core.device.identifiers;

import android.content.Context;

import com.eltenix.core.utils.DeviceUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class OdinProvider {

    private OdinProvider() {
    }

    /**
     * Hex SHA-1 of the Android id; null when the device has none.
     */
    public static String getOdin(Context context) {
        String androidId = DeviceUtils.getAndroidID(context);
        if (androidId == null || androidId.length() == 0) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(androidId.getBytes(StandardCharsets.UTF_8));
            // SHA-1 gives 20 bytes, read as a positive BigInteger, so %040x prints exactly 40 hex
            // digits and keeps leading zero bytes as zeros.
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must support SHA-1, so this branch is not expected to run; it returns
            // the same null as the no-id case.
            return null;
        }
    }
}
