/*
 * Stand-in for the analytics back end, for the tests and the example; it is not the real service.
 * An HTTP server on localhost that checks each request's key and signature, answers /config with
 * its settings and the user's profile, and keeps each batch posted to /metrics, folding the
 * batch's profile changes ("pl") into that user's profile.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackEnd {

    private static final long WAIT_MILLIS = 15000;

    private final String appKey;
    private final String secretKey;
    /** What /config answers besides the profile: the keys the library's config reads. */
    public final JSONObject settings = new JSONObject();
    private final Map<String, JSONObject> profiles = new HashMap<>();
    private final List<JSONObject> batches = new ArrayList<>();
    private HttpServer server;
    private int port;

    public BackEnd(String appKey, String secretKey) {
        this.appKey = appKey;
        this.secretKey = secretKey;
    }

    /** Listens on a free port, or on the port of an earlier start. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The stored profile of a user, created empty; tests seed it. */
    public synchronized JSONObject profile(String userId) {
        JSONObject profile = profiles.get(userId);
        if (profile == null) {
            profile = new JSONObject();
            profiles.put(userId, profile);
        }
        return profile;
    }

    public synchronized List<JSONObject> getBatches() {
        return new ArrayList<>(batches);
    }

    /**
     * Waits for a batch with an event of the code whose JSON text holds the given text, and returns
     * the first such batch, or null.
     */
    public synchronized JSONObject awaitBatch(String code, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            for (JSONObject batch : batches) {
                for (JSONObject event : events(batch, code)) {
                    if (event.toString().contains(text)) {
                        return batch;
                    }
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** The events of the code in a batch, across its levels. */
    public static List<JSONObject> events(JSONObject batch, String code) {
        List<JSONObject> events = new ArrayList<>();
        JSONObject levels = batch.optJSONObject("levels");
        Iterator<String> keys = levels == null ? new ArrayList<String>().iterator() : levels.keys();
        while (keys.hasNext()) {
            JSONObject byCode = levels.optJSONObject(keys.next()).optJSONObject("events");
            JSONArray array = byCode == null ? null : byCode.optJSONArray(code);
            for (int i = 0; array != null && i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
        }
        return events;
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            String body = read(exchange.getRequestBody());
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || !query.equals("api=" + appKey + "&s=" + sign(body))) {
                status = 403;
                reply = "{\"error\":\"bad key or signature\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                reply = handle(exchange.getRequestURI().getPath(), new JSONObject(body)).toString()
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private synchronized JSONObject handle(String path, JSONObject body) throws JSONException {
        if (path.equals("/config")) {
            JSONObject config = new JSONObject(settings.toString());
            return copy(profile(body.optString("userId")), config);
        }
        if (!path.equals("/metrics")) {
            throw new JSONException("no such path: " + path);
        }
        for (JSONObject people : events(body, "pl")) {
            JSONObject data = people.optJSONObject("data");
            if (data == null) {
                profiles.remove(body.optString("userId"));
            } else {
                copy(data, profile(body.optString("userId")));
            }
        }
        batches.add(body);
        notifyAll();
        return new JSONObject();
    }

    private static JSONObject copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
        return to;
    }

    private String sign(String body) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((body + secretKey).getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        return text.toString("UTF-8");
    }
}
