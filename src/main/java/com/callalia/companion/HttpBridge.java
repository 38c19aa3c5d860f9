package com.callalia.companion;

import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The phone side of the `http` bridge channel: performs HTTP requests for the page with
 * HttpURLConnection and streams the responses back.
 *
 * Protocol (rid-multiplexed over the bridge on `http`):
 *   page -> phone  {rid, method, url, headers:{..}, bodyText|bodyB64}
 *   phone -> page  {type:"head", rid, status, headers}      (once response headers land)
 *   phone -> page  {type:"chunk", rid, b64}                 (streamed body, repeated)
 *   phone -> page  {type:"end", rid}
 *   phone -> page  {type:"error", rid, message}
 */
final class HttpBridge {

    private final RikoBridge bridge;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Connections in flight, keyed by rid. When cancel removes an entry, the read loop stops
     * sending chunks.
     */
    private final Map<String, HttpURLConnection> open = new ConcurrentHashMap<>();
    /**
     * Rids removed by cancel(). The exception their disconnect causes is not reported to the page.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    HttpBridge(RikoBridge bridge) { this.bridge = bridge; }

    void request(JSONObject m) {
        final String rid = m.optString("rid");
        pool.execute(() -> {
            HttpURLConnection c = null;
            try {
                URL url = new URL(m.getString("url"));
                c = (HttpURLConnection) url.openConnection();
                open.put(rid, c);
                String method = m.optString("method", "GET").toUpperCase();
                c.setRequestMethod(method);
                // Long read timeout so large downloads are not cut off.
                c.setConnectTimeout(15_000);
                c.setReadTimeout(120_000);
                c.setInstanceFollowRedirects(true);
                c.setUseCaches(false);

                JSONObject hdrs = m.optJSONObject("headers");
                if (hdrs != null) {
                    for (Iterator<String> it = hdrs.keys(); it.hasNext(); ) {
                        String k = it.next();
                        c.setRequestProperty(k, hdrs.optString(k));
                    }
                }

                byte[] body = null;
                if (m.has("bodyB64")) {
                    body = Base64.decode(m.getString("bodyB64"), Base64.DEFAULT);
                } else if (m.has("bodyText")) {
                    body = m.getString("bodyText").getBytes(StandardCharsets.UTF_8);
                }
                // The body is dropped for GET and HEAD, since setDoOutput makes HttpURLConnection
                // send a GET as POST.
                if (body != null && !method.equals("GET") && !method.equals("HEAD")) {
                    c.setDoOutput(true);
                    // Fixed-length mode sends Content-Length and streams the body without
                    // buffering it in the connection.
                    c.setFixedLengthStreamingMode(body.length);
                    try (OutputStream os = c.getOutputStream()) { os.write(body); }
                }

                int status = c.getResponseCode();
                JSONObject head = new JSONObject();
                head.put("rid", rid); head.put("type", "head"); head.put("status", status);
                JSONObject outHdrs = new JSONObject();
                Map<String, List<String>> raw = c.getHeaderFields();
                for (Map.Entry<String, List<String>> e : raw.entrySet()) {
                    // HttpURLConnection lists the status line under a null key, which is skipped.
                    // Keys are lowercased, and repeated headers are joined with ", ".
                    if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) continue;
                    outHdrs.put(e.getKey().toLowerCase(), String.join(", ", e.getValue()));
                }
                head.put("headers", outHdrs);
                bridge.emit("http", head.toString());

                // For 4xx and 5xx the body is on the error stream, which is null when there is
                // none.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                if (in != null) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // After cancel no further chunks go out, but the end message below is
                        // still sent.
                        if (!open.containsKey(rid)) break; // cancelled mid-stream
                        JSONObject ch = new JSONObject();
                        ch.put("rid", rid); ch.put("type", "chunk");
                        // NO_WRAP keeps line breaks out of the base64 text.
                        ch.put("b64", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP));
                        bridge.emit("http", ch.toString());
                    }
                    in.close();
                }
                JSONObject end = new JSONObject();
                end.put("rid", rid); end.put("type", "end");
                bridge.emit("http", end.toString());
            } catch (Throwable e) {
                if (!cancelled.contains(rid)) {
                    try {
                        JSONObject err = new JSONObject();
                        err.put("rid", rid); err.put("type", "error");
                        // Name the exception, not just the message, which may be null.
                        err.put("message", e.getClass().getSimpleName()
                                + (e.getMessage() != null ? ": " + e.getMessage() : ""));
                        bridge.emit("http", err.toString());
                    } catch (Exception ignored) { }
                    Log.w("Riko", "http " + rid, e);
                }
            } finally {
                // This runs on every outcome, so both collections drop the rid and a later cancel
                // for it does nothing.
                open.remove(rid); cancelled.remove(rid);
                if (c != null) c.disconnect();
            }
        });
    }

    void cancel(String rid) {
        HttpURLConnection c = open.remove(rid);
        if (c != null) {
            cancelled.add(rid);
            // disconnect() may block; run it on the pool instead of the caller's thread.
            pool.execute(c::disconnect);
        }
    }

    void shutdown() {
        // Disconnecting ends transfers in progress. shutdownNow then interrupts the workers and
        // drops queued tasks.
        for (HttpURLConnection c : open.values()) c.disconnect();
        open.clear();
        pool.shutdownNow();
    }
}
