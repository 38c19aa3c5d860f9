package com.callalia.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps a running update alive and shows its
 * download progress in a notification.
 */
public final class UpdateService extends Service {

  static final int ID = 7713;
  private static final String CHANNEL = "riko_update_get";
  // Whether an update is still running; read when the service comes up
  private static volatile boolean wanted;
  private static volatile UpdateService me;

  static void begin(Context ctx) {
    // Set before the start request so onStartCommand sees an end that arrives first.
    wanted = true;
    // If the start is refused, me stays null and progress does nothing.
    try { ctx.startForegroundService(new Intent(ctx, UpdateService.class)); } catch (Throwable ignored) {}
  }

  static void end(Context ctx) {
    wanted = false;
    UpdateService s = me;
    // When the service isn't up yet, wanted = false makes onStartCommand stop it.
    if (s != null) s.finish();
  }

  /** Download progress of a started update moves the live notification. */
  static void progress(Context ctx, long got, long total) {
    // Progress shows only while the service holds the foreground notification.
    if (me == null) return;
    try {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm != null) nm.notify(ID, note(ctx, got, total));
    } catch (Throwable ignored) {}
  }

  private static Notification note(Context ctx, long got, long total) {
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm != null)
      nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Riko updating", NotificationManager.IMPORTANCE_LOW));
    // Clamped to 100; e.g. 3 MB of 12 MB gives 25. An unknown total shows an indeterminate bar.
    int pct = total > 0 ? (int) Math.min(100, got * 100 / total) : 0;
    return new Notification.Builder(ctx, CHANNEL)
        .setSmallIcon(ctx.getApplicationInfo().icon)
        .setContentTitle("Updating Riko")
        .setContentText(total > 0 ? pct + "%" : "Starting…")
        .setProgress(100, pct, total <= 0)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build();
  }

  @Override
  public int onStartCommand(Intent in, int flags, int startId) {
    me = this;
    // Starts from progress already made before the service came up.
    Notification n = note(this, Updater.got, Updater.total);
    try {
      // The typed overload exists from API 29.
      if (Build.VERSION.SDK_INT >= 29)
        startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else
        startForeground(ID, n);
    } catch (Throwable t) {
      // The system refused the foreground promotion; give up
      me = null;
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!wanted) finish(); // the update already ended before we could start
    return START_NOT_STICKY;
  }

  private void finish() {
    me = null;
    try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Cleared only if still this instance, so a newer service keeps its reference.
    if (me == this) me = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent in) { return null; }
}
