/*
 * Writes and reads Serializable storages with Java object streams, one file per storage name, all
 * paths built by the private file helper. Reading never fails on a bad file: read or cast errors
 * are logged and a fresh instance from the no-argument constructor is returned. Existence checks
 * and deletion look only at the persistent folder.
 */
package com.eltenix.core.utils;

import android.content.Context;

import com.eltenix.core.logic.UserData;
import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Storages kept as Java-serialized files: in the app's files folder when persistent, else in its
 * cache folder.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Never null: a new instance stands in for a file that is missing or unreadable.
     */
    public static <T> T loadStorage(Context context, Class<T> type, String name, boolean persistent) {
        File file = file(context, name, persistent);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // A file holding another class makes type.cast throw; that is caught below, so it
                // is treated like an unreadable file.
                return type.cast(in.readObject());
            } catch (Exception e) {
                CoreLog.e("ElteNix", "Could not read " + name, e);
            }
        }
        try {
            // Needs an accessible no-argument constructor; without one there is nothing to return,
            // so the failure is rethrown unchecked.
            return type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces any file of that name; unlike loading, IO errors reach the caller.
     */
    public static void saveStorage(Context context, Serializable storage, String name, boolean persistent) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, name, persistent)))) {
            out.writeObject(storage);
        }
    }

    /**
     * Only the files folder is checked, so a cache storage of the same name is not seen.
     */
    public static boolean isStorageExist(Context context, String name) {
        return file(context, name, true).exists();
    }

    public static void deleteStorage(Context context, String name) {
        file(context, name, true).delete();
    }

    /**
     * The single-user storage of older versions.
     */
    public static UserData loadDataStorage(Context context) {
        return loadStorage(context, UserData.class, UserData.TAG, true);
    }

    private static File file(Context context, String name, boolean persistent) {
        return new File(persistent ? context.getFilesDir() : context.getCacheDir(), name);
    }
}
