/*
 * Turns each user's buffered MetricsStorage into a JSON batch and posts it on one background
 * thread. batch builds the body from BaseParams plus the user ids and levels. post signs the body
 * with SHA-256 over its text and the secret key, then returns the parsed answer. When a post
 * fails, send hands the unsent storages back to UsersStorage. post is public and can be called
 * with other paths.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.BaseParams;
import com.eltenix.core.logic.support.StorageManager;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends the buffered metrics to the back end; the library's only HTTP calls go through post.
 */
public class MetricsSender {

    /**
     * One thread, so batches leave in the order they were handed over.
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    /**
     * Posts each storage that has events, in order. The storage that fails and those after it go
     * back to the user, to be sent first next time.
     */
    public static void send(final Context context, final NetworkStorage networkStorage, final ArrayList<MetricsStorage> storages) {
        // Read before the task is queued, so a restore goes to the UsersStorage that was current
        // when send was called.
        final UsersStorage users = SDKClient.getInstance().getUsersStorages();
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < storages.size(); i++) {
                    MetricsStorage storage = storages.get(i);
                    // An empty storage costs no request; if a later post fails, empty storages
                    // after that point still go back with the rest.
                    if (storage.size() == 0) {
                        continue;
                    }
                    if (post("/metrics", batch(context, networkStorage, storage)) == null) {
                        CoreLog.i("ElteNix", "Events not sent, kept for the next send");
                        // With three storages where the second fails, storages 2 and 3 are
                        // restored and the loop stops; storage 1 was already sent. The sublist is
                        // copied because subList is only a view of storages.
                        users.restoreStorages(new ArrayList<MetricsStorage>(storages.subList(i, storages.size())));
                        return;
                    }
                    CoreLog.i("ElteNix", "Events sent");
                }
            }
        });
    }

    private static JSONObject batch(Context context, NetworkStorage networkStorage, MetricsStorage storage) {
        // The config version is null while the held config has none, for example before any config
        // has been loaded.
        JSONObject body = new BaseParams(context, networkStorage.getConfigVersion()).toJson();
        try {
            body.put("userId", storage.getUserId());
            body.put("prevUserId", storage.getPrevUserId());
            body.put("levels", storage.toJSON());
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }
        return body;
    }

    /**
     * Posts the body, signed with the secret key, to the back end; the answer's JSON, or null on
     * any failure.
     */
    public static JSONObject post(String path, JSONObject body) {
        StorageManager keys = SDKClient.getInstance().getStorageManager();
        HttpURLConnection connection = null;
        try {
            String text = body.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((text + keys.getSecretKey()).getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, printed as 64 hex digits with leading zeros kept. The
            // signature covers exactly the bytes written below, since both come from the same
            // text.
            String signature = String.format("%064x", new BigInteger(1, digest));
            URL url = new URL(NetworkStorage.getServerUrl() + path + "?api=" + keys.getAppKey() + "&s=" + signature);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Ten-second limits keep a stalled request from holding the single sender thread,
            // which would delay every later batch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 counts as success; any other status returns null, so send restores the
            // storages.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CoreLog.i("ElteNix", "Server answered " + connection.getResponseCode() + " to " + path);
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The loop ends when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // An answer that is not a JSON object throws here and lands in the catch, so it also
            // counts as a failure.
            return new JSONObject(answer.toString("UTF-8"));
        } catch (Exception e) {
            CoreLog.e("ElteNix", "Request to " + path + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
