/*
 * Polls a remote version number and posts a notification when it is above the installed build's
 * version code. schedule registers a persisted three-hourly job once. onStartJob runs check on its
 * own thread and then ends the job. check builds the database URL from a bundled config asset,
 * fetches the number, and compares it with the build's code and with the last code it notified
 * about, kept in shared preferences.
 */
package com.callalia.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks for a new Riko release every few hours and notifies when one exists.
 */
public class UpdateJob extends JobService {

  private static final int ID = 7711;
  private static final String CHANNEL = "riko_update";

  static void schedule(Context ctx) {
    JobScheduler js = ctx.getSystemService(JobScheduler.class);
    // A job that's already scheduled isn't rescheduled, keeping its timing
    if (js == null || js.getPendingJob(ID) != null) return;
    JobInfo job = new JobInfo.Builder(ID, new ComponentName(ctx, UpdateJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        // Every three hours
        .setPeriodic(3 * 60 * 60 * 1000)
        .setPersisted(true)
        .build();
    js.schedule(job);
  }

  @Override
  public boolean onStartJob(JobParameters p) {
    new Thread(() -> {
      // Network and parse errors from check are swallowed, so a failed check just waits for the
      // next run.
      try { check(); } catch (Exception ignored) {}
      jobFinished(p, false);
    }).start();
    // Returning true tells the scheduler the work goes on in the thread, which ends it with
    // jobFinished.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters p) {
    return true; // ask to be rescheduled
  }

  private static String read(InputStream in) throws Exception {
    try (in) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] tmp = new byte[4096];
      // Reads until the stream reports no more bytes; try-with-resources closes it either way.
      for (int n; (n = in.read(tmp)) > 0; ) buf.write(tmp, 0, n);
      return buf.toString("UTF-8");
    }
  }

  private void check() throws Exception {
    JSONObject cfg = new JSONObject(read(getAssets().open("www/phone/firebase.json")));
    String base = cfg.optString("databaseURL");
    // Without a databaseURL, the address is built from projectId in the default realtime database
    // form.
    if (base.isEmpty()) base = "https://" + cfg.optString("projectId") + "-default-rtdb.firebaseio.com";

    // Trailing slashes are stripped so the path joins with exactly one slash.
    HttpURLConnection c = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/release/version.json").openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(15000);

    int code;
    try {
      // The trimmed body must be a plain integer; connection errors are not caught here and leave
      // check.
      code = Integer.parseInt(read(c.getInputStream()).trim());
    } catch (NumberFormatException e) {
      return; // not a version number
    }

    // With build code 12, a fetched 14 notifies and stores 14; the next check finds 14 equal to
    // told and stays quiet until 15 appears.
    SharedPreferences sp = getSharedPreferences("riko_update", MODE_PRIVATE);
    // Only codes above this build's own notify, and each code only once; "told" starts at 0.
    if (code <= BuildConfig.VERSION_CODE || code == sp.getInt("told", 0)) return;

    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Riko updates", NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent tap = PendingIntent.getActivity(this, 1,
        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // A fixed notification id means a later release replaces an unread earlier notice instead of
    // stacking.
    nm.notify(ID, new Notification.Builder(this, CHANNEL)
        .setSmallIcon(getApplicationInfo().icon)
        .setContentTitle("Riko has an update")
        .setContentText("Tap to get the new version")
        .setContentIntent(tap)
        .setAutoCancel(true)
        .build());
    // Tell it once per release, not on every check
    sp.edit().putInt("told", code).apply();
  }
}
