package com.callalia.companion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The phone side of the `update` bridge channel: downloads a release file with HttpURLConnection
 * into the cache and hands it to the system installer.
 *
 * Protocol:
 *   page -> phone  update.get {url}      answered {size} once the file is whole
 *   phone -> page  {type:"progress", got, total}   on `update`, at most once a whole percent
 *   page -> phone  update.cancel         stops the download in flight; its get answers "cancelled"
 */
final class Updater {

  /** The running download's progress, read by UpdateService when it comes up. */
  static volatile long got, total;

  private final Context ctx;
  private final RikoBridge bridge;
  /** One download at a time. */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  private volatile boolean cancelled;
  private volatile HttpURLConnection conn;

  Updater(Context ctx, MainActivity act, RikoBridge bridge) {
    this.ctx = ctx;
    this.bridge = bridge;
    // The periodic check; an already scheduled job keeps its timing.
    UpdateJob.schedule(ctx);
  }

  void handle(String callId, String method, JSONObject a) {
    switch (method) {
      case "update.get":
        if (!busy.compareAndSet(false, true)) {
          bridge.resolveError(callId, "an update is already downloading");
          return;
        }
        cancelled = false;
        final String url = a.optString("url");
        new Thread(() -> get(callId, url), "riko-update").start();
        break;
      case "update.cancel":
        cancelled = true;
        HttpURLConnection c = conn;
        // disconnect() may block; the download thread sees cancelled either way.
        if (c != null) new Thread(c::disconnect).start();
        bridge.resolve(callId, new JSONObject());
        break;
      default:
        bridge.resolveError(callId, "unknown method " + method);
    }
  }

  private void get(String callId, String url) {
    File apk = new File(ctx.getCacheDir(), "riko-update.apk");
    File part = new File(apk.getPath() + ".part");
    got = 0; total = 0;
    UpdateService.begin(ctx);
    JSONObject answer = null;
    String error = null;
    try {
      apk.delete();
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      conn = c;
      c.setConnectTimeout(15_000);
      c.setReadTimeout(60_000);
      c.setInstanceFollowRedirects(true);
      int status = c.getResponseCode();
      if (status >= 400) throw new IOException("HTTP " + status);
      total = c.getContentLengthLong();
      long step = -1;
      try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) {
          if (cancelled) break;
          out.write(buf, 0, n);
          got += n;
          // Each whole percent, or each MiB while the total is unknown.
          long now = total > 0 ? got * 100 / total : got >> 20;
          if (now != step) {
            step = now;
            UpdateService.progress(ctx, got, total);
            bridge.emit("update", new JSONObject().put("type", "progress")
                .put("got", got).put("total", total).toString());
          }
        }
      }
      if (cancelled) throw new IOException("cancelled");
      if (total > 0 && got != total) throw new IOException("the download ended early");
      if (!part.renameTo(apk)) throw new IOException("could not keep the download");
      install(apk);
      answer = new JSONObject().put("size", apk.length());
    } catch (Throwable e) {
      part.delete();
      Log.w("Riko", "update.get", e);
      error = cancelled ? "cancelled" : RikoBridge.err(e);
    } finally {
      HttpURLConnection c = conn;
      conn = null;
      if (c != null) c.disconnect();
      UpdateService.end(ctx);
      busy.set(false);
    }
    // Answered once the download is over, so the page may start another at once.
    if (answer != null) bridge.resolve(callId, answer);
    else bridge.resolveError(callId, error);
  }

  /** Hands the file to the system installer through the app's FileProvider. */
  private void install(File apk) {
    Uri u = FileProvider.getUriForFile(ctx, ctx.getPackageName(), apk);
    ctx.startActivity(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(u, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
