package com.callalia.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Downloading and installing an update, and the periodic check for one. */
public class UpdaterTest extends LaunchedApp {
  private final byte[] apk = new byte[300_000];
  private final CountDownLatch release = new CountDownLatch(1);
  private volatile String version = "48";
  private HttpServer s;
  private String base;
  private File cache;

  @Before public void serve() throws Exception {
    new Random(7).nextBytes(apk);
    // The port that www/phone/firebase.json names.
    s = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
    s.createContext("/riko.apk", x -> { x.sendResponseHeaders(200, apk.length); x.getResponseBody().write(apk); x.close(); });
    s.createContext("/slow.apk", x -> {
      x.sendResponseHeaders(200, apk.length);
      OutputStream o = x.getResponseBody();
      o.write(apk, 0, 1000); o.flush();
      try { release.await(5, TimeUnit.SECONDS); o.write(apk, 1000, apk.length - 1000); } catch (Exception ignored) {}
      x.close();
    });
    s.createContext("/release/version.json", x -> { byte[] b = version.getBytes(); x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
    s.start();
    base = "http://127.0.0.1:8765";
    cache = act.getCacheDir();
  }

  @After public void stop() {
    release.countDown();
    s.stop(0);
  }

  @Test public void theDownloadShowsItsProgressAndGoesToTheInstaller() throws Exception {
    JSONObject a = d.call("update.get", "{\"url\":\"" + base + "/riko.apk\"}");
    assertEquals(300_000, a.getInt("size"));
    List<JSONObject> p = PageShadow.events("app", "update");
    assertTrue(p.size() > 2 && p.size() <= 101);
    for (int i = 1; i < p.size(); i++) assertTrue(p.get(i).getLong("got") > p.get(i - 1).getLong("got"));
    assertEquals(300_000, p.get(p.size() - 1).getLong("got"));
    assertEquals(300_000, p.get(p.size() - 1).getLong("total"));
    assertTrue(log.toString(), log.contains("service created UpdateService"));
    assertTrue(d.waitFor(() -> log.contains("service destroyed UpdateService")));

    Intent i = d.activities.get(d.activities.size() - 1);
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("application/vnd.android.package-archive", i.getType());
    assertEquals("content://com.callalia.companion/updates/riko-update.apk", i.getData().toString());
    assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    try (InputStream in = d.app.getContentResolver().openInputStream(i.getData())) {
      assertArrayEquals(apk, in.readAllBytes());
    }
  }

  @Test public void aFailedOrCancelledDownloadAnswersTheErrorAndLeavesNoFile() throws Exception {
    assertEquals("IOException: HTTP 404", d.call("update.get", "{\"url\":\"" + base + "/none.apk\"}").getString("error"));
    assertEquals(0, cache.list((x, n) -> n.startsWith("riko-update")).length);

    d.bridge(false).call("update.get", "{\"url\":\"" + base + "/slow.apk\"}", "slow");
    d.waitFor(() -> PageShadow.events("app", "update").size() > 0);
    d.run(50);
    assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("notification 7713 Updating Riko: ")));
    assertEquals("an update is already downloading", d.call("update.get", "{\"url\":\"" + base + "/riko.apk\"}").getString("error"));
    assertEquals("{}", d.call("update.cancel", null).toString());
    release.countDown();
    d.waitFor(() -> PageShadow.answered("slow"));
    assertEquals("cancelled", PageShadow.answer("slow").getString("error"));
    assertEquals(0, cache.list((x, n) -> n.startsWith("riko-update")).length);
    assertTrue(d.waitFor(() -> d.service(UpdateService.class) == null));
  }

  private Notification check() throws Exception {
    NotificationManager nm = d.app.getSystemService(NotificationManager.class);
    nm.cancelAll();
    UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
    assertTrue(job.onStartJob(null));
    // The notice comes before the release is marked told, so the check is over only when the job is.
    assertTrue(d.waitFor(() -> shadowOf(job).getIsJobFinished()));
    return shadowOf(nm).getNotification(7711);
  }

  @Test public void theCheckNotifiesOncePerNewerRelease() throws Exception {
    assertNotNull(d.app.getSystemService(JobScheduler.class).getPendingJob(7711));
    Notification n = check();
    assertEquals("Riko has an update", n.extras.getString(Notification.EXTRA_TITLE));
    assertNull(check());
    version = "47";
    assertNull(check());
    version = "49";
    assertNotNull(check());
  }
}
