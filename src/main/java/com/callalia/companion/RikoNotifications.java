package com.callalia.companion;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads what is in the notification shade, and the music that is playing.
 *
 * What it returns is a compact list the page folds into a reply, and
 * nothing more: app label, title, text and age. No icons, no actions,
 * no other extras. Private apps' notifications and sessions are left out
 * entirely, and the text that is returned is masked.
 */
public final class RikoNotifications extends NotificationListenerService {

  /** The running service, or null. */
  static volatile RikoNotifications me;

  /**
   * me is non-null only while the system has the listener bound, which getActiveNotifications and
   * the session query depend on.
   */
  @Override public void onListenerConnected() { me = this; }
  @Override public void onListenerDisconnected() { me = null; }
  @Override public void onDestroy() { me = null; super.onDestroy(); }

  static boolean granted(Context ctx) {
    try {
      String flat = Settings.Secure.getString(ctx.getContentResolver(),
          "enabled_notification_listeners");
      // The setting lists flattened component names; the trailing slash keeps a package whose name
      // only extends ours, such as com.callalia.companion2, from matching.
      return flat != null && flat.contains(ctx.getPackageName() + "/");
    } catch (Throwable t) { return false; }
  }

  /** Asks the system to rebind the listener when access is granted but
   * the service is not connected. */
  static void wake(Context ctx) {
    try {
      // Nothing to do if already bound, and a rebind cannot help while access is off.
      if (me != null) return;
      if (!granted(ctx)) return;
      requestRebind(new ComponentName(ctx, RikoNotifications.class));
    } catch (Throwable ignore) {}
  }

  /** Strips bracket characters, collapses whitespace, masks and truncates. */
  static String clean(CharSequence s, int max) {
    if (s == null) return "";
    // e.g. "<b>Hi</b>  there" becomes "b Hi /b there". The cut comes after masking, so the result
    // can run one ellipsis past max.
    String t = s.toString().replaceAll("[<>\\[\\]{}]", " ").replaceAll("\\s+", " ").trim();
    t = RikoAccessibility.mask(t);
    return t.length() > max ? t.substring(0, max) + "…" : t;
  }

  private String label(String pkg) {
    try {
      PackageManager pm = getPackageManager();
      return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
    } catch (Throwable t) { return pkg; }
  }

  /** What to drop: notifications without extras, our own, private apps',
   * ongoing, foreground-service and group-summary ones, and those whose
   * visibility is secret. */
  private boolean skip(StatusBarNotification sbn) {
    Notification n = sbn.getNotification();
    if (n == null || n.extras == null) return true;
    if (sbn.getPackageName().equals(getPackageName())) return true;
    if (RikoAccessibility.isPrivate(sbn.getPackageName())) return true;
    int f = n.flags;
    if ((f & Notification.FLAG_ONGOING_EVENT) != 0
        || (f & Notification.FLAG_GROUP_SUMMARY) != 0
        || (f & Notification.FLAG_FOREGROUND_SERVICE) != 0) return true;
    // Only secret visibility is dropped; private ones pass and rely on clean() masking their text.
    return n.visibility == Notification.VISIBILITY_SECRET;
  }

  /** Newest first, capped. */
  JSONArray list(int max) throws Exception {
    JSONArray out = new JSONArray();
    StatusBarNotification[] all = getActiveNotifications();
    if (all == null) return out;
    // Sorted before the cap so the cap keeps the newest; skipped entries do not use it up.
    Arrays.sort(all, (a, b) -> Long.compare(b.getPostTime(), a.getPostTime()));
    long now = System.currentTimeMillis();
    for (StatusBarNotification sbn : all) {
      if (out.length() >= max) break;
      if (skip(sbn)) continue;
      Bundle b = sbn.getNotification().extras;
      String title = clean(b.getCharSequence(Notification.EXTRA_TITLE), 60);
      CharSequence body = b.getCharSequence(Notification.EXTRA_BIG_TEXT);
      if (body == null || body.length() <= 0) {
        body = b.getCharSequence(Notification.EXTRA_TEXT);
      }
      String text = clean(body, 160);
      // If anything about this notification reads as code, mask it whole.
      if (RikoAccessibility.codey(title + " " + text + " " + label(sbn.getPackageName()))) {
        title = RikoAccessibility.maskAll(title);
        text = RikoAccessibility.maskAll(text);
      }
      if (title.isEmpty() && text.isEmpty()) continue;
      out.put(new JSONObject()
          .put("app", clean(label(sbn.getPackageName()), 30))
          .put("title", title)
          .put("text", text)
          .put("min", Math.max(0L, (now - sbn.getPostTime()) / 60000)));
    }
    return out;
  }

  /** How many notifications would not be skipped. */
  int count() {
    int n = 0;
    try {
      StatusBarNotification[] all = getActiveNotifications();
      if (all == null) return 0;
      // Applies skip() only, not list()'s empty-entry drop or its cap, so this can exceed what
      // list() returns.
      for (StatusBarNotification s : all) if (!skip(s)) n++;
    } catch (Throwable ignore) {}
    return n;
  }

  /** The session that is playing, else the first active one, or null. */
  JSONObject playing() {
    try {
      MediaSessionManager msm =
          (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
      // getActiveSessions accepts this listener's component in place of the media-control
      // permission.
      ComponentName listener = new ComponentName(this, RikoNotifications.class);
      MediaController best = null;
      for (MediaController mc : msm.getActiveSessions(listener)) {
        PlaybackState ps = mc.getPlaybackState();
        // The first playing session wins; failing that, the first one returned.
        if (ps != null && ps.getState() == PlaybackState.STATE_PLAYING) { best = mc; break; }
        if (best == null) best = mc;
      }
      if (best == null) return null;
      // A private app's playing session is equally worth hiding.
      if (RikoAccessibility.isPrivate(best.getPackageName())) return null;
      MediaMetadata md = best.getMetadata();
      if (md == null) return null;
      String title = clean(md.getString(MediaMetadata.METADATA_KEY_TITLE), 80);
      if (title.isEmpty()) return null;
      PlaybackState ps = best.getPlaybackState();
      return new JSONObject()
          .put("title", title)
          .put("artist", clean(md.getString(MediaMetadata.METADATA_KEY_ARTIST), 60))
          .put("app", clean(label(best.getPackageName()), 30))
          .put("playing", ps != null && ps.getState() == PlaybackState.STATE_PLAYING);
    } catch (Throwable t) { return null; }
  }

  /** Dismiss them all. */
  boolean clear() {
    try { cancelAllNotifications(); return true; }
    catch (Throwable t) { return false; }
  }
}
