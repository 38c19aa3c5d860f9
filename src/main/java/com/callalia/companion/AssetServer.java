package com.callalia.companion;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the bundled web app and cached files to the WebView.
 *
 * Two trees, kept distinct:
 *   /assets/*  →  APK assets
 *   /cache/*   →  files under cacheRoot
 * Everything else 404s.
 */
final class AssetServer {

    private final AssetManager assets;
    private final File cacheRoot;

    AssetServer(Context ctx, File cacheRoot) {
        this.assets = ctx.getAssets();
        this.cacheRoot = cacheRoot;
    }

    WebResourceResponse serve(Uri url, Map<String, String> reqHeaders) {
        String path = url.getPath();
        if (path == null) return notFound();
        try {
            // Decoding first means an encoded "%2E%2E" is still caught by the ".." check below.
            path = Uri.decode(path);
            // Hard fence against traversal out of either root.
            if (path.contains("..")) return notFound();
            if (path.startsWith("/assets/")) {
                return fromAsset(path.substring("/assets/".length()), reqHeaders);
            }
            if (path.startsWith("/cache/")) {
                File f = new File(cacheRoot, path.substring("/cache/".length()));
                // Canonical paths resolve symlinks and "." segments before the prefix test. A
                // directory also gets 404.
                if (!f.getCanonicalPath().startsWith(cacheRoot.getCanonicalPath()) || !f.isFile()) {
                    return notFound();
                }
                return ranged(new FileInputStream(f), f.length(), mimeOf(f.getName()), reqHeaders);
            }
            return notFound();
        } catch (IOException e) {
            return notFound();
        } catch (Exception e) {
            Log.w("Riko", "serve " + path, e);
            return notFound();
        }
    }

    private WebResourceResponse fromAsset(String rel, Map<String, String> reqHeaders) throws IOException {
        // A directory URL like "/assets/app/" serves "app/index.html".
        if (rel.endsWith("/")) rel = rel + "index.html";
        long len = -1;
        try (AssetFileDescriptor afd = assets.openFd(rel)) {
            len = afd.getLength();
        } catch (IOException ignored) {
            // openFd throws for compressed assets, whose length is then unknown.
        }
        InputStream in = assets.open(rel, AssetManager.ACCESS_STREAMING);
        // With an unknown length no range can be answered. The whole stream goes out without
        // Content-Length or Accept-Ranges.
        if (len < 0) {
            WebResourceResponse r = new WebResourceResponse(mimeOf(rel), utf8(rel), in);
            r.setResponseHeaders(baseHeaders());
            return r;
        }
        return ranged(in, len, mimeOf(rel), reqHeaders);
    }

    /**
     * Byte-range aware stream: answers a "Range: bytes=..." request with 206 or 416,
     * otherwise with the whole body.
     */
    private WebResourceResponse ranged(InputStream raw, long len, String mime, Map<String, String> reqHeaders)
            throws IOException {
        Map<String, String> headers = baseHeaders();
        headers.put("Accept-Ranges", "bytes");
        // Checks "Range" first, then "range".
        String range = reqHeaders == null ? null
                : reqHeaders.get(reqHeaders.get("Range") == null ? "range" : "Range");
        // A zero-length body skips range handling and gets 200 with Content-Length 0.
        if (range != null && range.startsWith("bytes=") && len > 0) {
            String spec = range.substring("bytes=".length());
            String[] parts = spec.split("-", 2);
            // Examples with len 1000: "bytes=100-199" gives 100..199 (100 bytes), "bytes=500-"
            // gives 500..999, "bytes=-200" gives 800..999. A non-numeric part throws
            // NumberFormatException, which serve answers with 404.
            long start = parts[0].isEmpty() ? 0 : Long.parseLong(parts[0].trim());
            long end = parts.length > 1 && !parts[1].trim().isEmpty()
                    ? Long.parseLong(parts[1].trim()) : len - 1;
            if (parts[0].isEmpty() && parts.length > 1) { // suffix form: last N bytes
                start = Math.max(0, len - Long.parseLong(parts[1].trim()));
                end = len - 1;
            }
            // An end past the data is clamped: "bytes=900-5000" on 1000 bytes gives 900..999.
            end = Math.min(end, len - 1);
            if (start > end) {
                // The stream is not handed to any response, so it is closed here.
                raw.close();
                return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", headers,
                        new ByteArrayInputStream(new byte[0]));
            }
            long skipped = 0;
            // skip may return fewer bytes than asked. The loop repeats until start is reached or
            // skip returns 0.
            while (skipped < start) {
                long s = raw.skip(start - skipped);
                if (s <= 0) break;
                skipped += s;
            }
            long length = end - start + 1;
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
            headers.put("Content-Length", String.valueOf(length));
            // LimitedStream ends the body at end, while raw may continue past it.
            return new WebResourceResponse(mime, utf8(mime), 206, "Partial Content", headers,
                    new LimitedStream(raw, length));
        }
        headers.put("Content-Length", String.valueOf(len));
        return new WebResourceResponse(mime, utf8(mime), 200, "OK", headers, raw);
    }

    private static Map<String, String> baseHeaders() {
        // Each call builds a new map because callers add headers to it.
        Map<String, String> h = new HashMap<>();
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-cache");
        return h;
    }

    /** Accepts a MIME type or a file name; returns "utf-8" for text types, else null. */
    private static String utf8(String mime) {
        if (!mime.contains("/")) mime = mimeOf(mime);
        if (mime.startsWith("text/") || mime.endsWith("json") || mime.endsWith("javascript")
                || mime.endsWith("+xml")) return "utf-8";
        return null;
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                baseHeaders(), new ByteArrayInputStream(new byte[0]));
    }

    private static final Map<String, String> MIME = new HashMap<>();
    static {
        String[][] m = {
            {"html", "text/html"}, {"htm", "text/html"},
            {"js", "text/javascript"}, {"mjs", "text/javascript"},
            {"css", "text/css"}, {"json", "application/json"}, {"map", "application/json"},
            {"txt", "text/plain"}, {"svg", "image/svg+xml"}, {"png", "image/png"},
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"webp", "image/webp"},
            {"gif", "image/gif"}, {"ico", "image/x-icon"}, {"ktx2", "image/ktx2"},
            {"hdr", "application/octet-stream"},
            {"wav", "audio/wav"}, {"mp3", "audio/mpeg"}, {"ogg", "audio/ogg"},
            {"m4a", "audio/mp4"},
            // 3D avatars + animation clips.
            {"glb", "model/gltf-binary"}, {"gltf", "model/gltf+json"},
            {"vrm", "application/octet-stream"}, {"vrma", "application/octet-stream"},
            {"fbx", "application/octet-stream"},
            {"bin", "application/octet-stream"}, {"wasm", "application/wasm"},
            {"onnx", "application/octet-stream"},
            {"woff", "font/woff"}, {"woff2", "font/woff2"}, {"ttf", "font/ttf"},
            {"yaml", "text/plain"}, {"yml", "text/plain"}, {"md", "text/plain"}};
        for (String[] kv : m) MIME.put(kv[0], kv[1]);
    }

    static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        // Locale.ROOT keeps the lowercasing independent of the device language. A name without a
        // dot or with an unlisted extension gets application/octet-stream.
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MIME.get(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    private static final class LimitedStream extends InputStream {
        private final InputStream in;
        private long left;
        LimitedStream(InputStream in, long left) { this.in = in; this.left = left; }
        @Override public int read() throws IOException {
            if (left <= 0) return -1;
            int b = in.read();
            if (b >= 0) left--;
            return b;
        }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            // Reads never ask for more than left bytes, so a 206 body is exactly Content-Length
            // long. After that it reports end of stream even if the source has more.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }
        @Override public void close() throws IOException { in.close(); }
    }
}
