package com.callalia.companion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part around the app under Robolectric: it launches MainActivity, creates and
 * starts the services the app starts and destroys them when stopped, delivers MainActivity's own
 * intents, and tells what the app shows: activities it starts, notifications, and the windows it
 * draws over other apps. Time passes only through run() and waitFor().
 */
final class Device {
  final Application app = RuntimeEnvironment.getApplication();
  final Consumer<String> log;
  ActivityController<MainActivity> main;
  final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  /** Every activity the app started, in order. */
  final List<Intent> activities = new ArrayList<>();
  private final Map<Integer, String> notes = new HashMap<>();
  private final Map<View, String> windows = new IdentityHashMap<>();
  private int startId;

  Device(Consumer<String> log) {
    this.log = log;
    PhoneAgent.taskOwner = null;
    // A 60 Hz display: a frame each 16 ms as app time passes (unpaused, Robolectric runs each
    // frame at once, so an endless animation would never let time pass).
    org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    PageShadow.sent.clear();
    PageShadow.listener = log;
    MediaStoreStandIn.dir = new File(app.getCacheDir(), "media");
    MediaStoreStandIn.log = log;
    Robolectric.buildContentProvider(MediaStoreStandIn.class).create(android.provider.MediaStore.AUTHORITY);
    // A user who allowed the microphone and drawing over other apps.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowSettings.setCanDrawOverlays(true);
  }

  MainActivity launch(Intent i) {
    main = Robolectric.buildActivity(MainActivity.class, i).setup();
    // The phone's speech engine comes up and finishes each file it is asked for (Robolectric's
    // does neither unless told).
    android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
    if (tts != null) {
      shadowOf(tts).simulateSynthesizeToFileResult(android.speech.tts.TextToSpeech.SUCCESS);
      shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
    }
    run(48);   // its first frames
    return main.get();
  }

  MainActivity activity() { return main.get(); }

  /** The bridge of the app's page, or of her brain page. */
  RikoBridge bridge(boolean brain) {
    if (!brain) return main.get().bridge;
    for (View v : views())
      if (v instanceof android.webkit.WebView && "brain".equals(PageShadow.pageOf((android.webkit.WebView) v)))
        return (RikoBridge) shadowOf((android.webkit.WebView) v).getJavascriptInterface("RikoNative");
    return null;
  }

  private int calls;

  /** Calls RikoNative on a page and runs the app until it answers; null when it does not. */
  org.json.JSONObject call(boolean brain, String method, String json) {
    String id = "c" + (++calls);
    RikoBridge b = bridge(brain);
    if (b == null) return null;
    b.call(method, json, id);
    return waitFor(() -> PageShadow.answered(id)) ? PageShadow.answer(id) : null;
  }

  org.json.JSONObject call(String method, String json) { return call(false, method, json); }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> c) {
    ServiceController<?> s = services.get(c);
    return s == null ? null : (T) s.get();
  }

  /** Lets ms of app time pass, the system answering as it goes. */
  void run(long ms) {
    for (long t = 0; t < ms; t += 16) step(16);
  }

  /** Runs the app until done says so, or about five seconds of real time pass. */
  boolean waitFor(BooleanSupplier done) {
    // Real time: under Robolectric the app's package reads its clock through System.
    long until = java.time.Instant.now().toEpochMilli() + 5000;
    while (java.time.Instant.now().toEpochMilli() < until) {
      step(10);
      if (done.getAsBoolean()) { step(0); return true; }
      try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
    }
    return false;
  }

  private void step(long ms) {
    if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    else shadowOf(Looper.getMainLooper()).idle();
    pump();
  }

  /** Plays the system's part for what the app just asked, and tells what changed. */
  void pump() {
    for (int round = 0; round < 5; round++) {
      boolean more = false;
      Intent i;
      while ((i = shadowOf(app).getNextStartedService()) != null) { more = true; start(i); }
      while ((i = shadowOf(app).getNextStoppedService()) != null) {
        more = true;
        destroy(i.getComponent() == null ? null : i.getComponent().getClassName());
      }
      for (ServiceController<? extends Service> s : new ArrayList<>(services.values()))
        if (shadowOf(s.get()).isStoppedBySelf()) { more = true; destroy(s.get().getClass().getName()); }
      while ((i = shadowOf(app).getNextStartedActivity()) != null) { more = true; activity(i); }
      shadowOf(Looper.getMainLooper()).idle();
      if (!more) break;
    }
    notifications();
    windows();
  }

  private void start(Intent i) {
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
      ServiceController<? extends Service> s = services.get(c);
      if (s == null) {
        s = Robolectric.buildService(c, i).create();
        services.put(c, s);
        log.accept("service created " + c.getSimpleName());
      }
      s.withIntent(i).startCommand(0, ++startId);
    } catch (ClassNotFoundException e) {
      log.accept("service not found " + i.getComponent());
    }
  }

  private void destroy(String cls) {
    for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<Class<?>, ServiceController<? extends Service>> e = it.next();
      if (e.getKey().getName().equals(cls)) {
        it.remove();
        e.getValue().destroy();
        log.accept("service destroyed " + e.getKey().getSimpleName());
      }
    }
  }

  private void activity(Intent i) {
    activities.add(i);
    String what = i.getComponent() != null ? i.getComponent().getShortClassName() : "";
    log.accept("activity " + i.getAction() + " " + i.getData() + (i.getType() != null ? " " + i.getType() : "")
        + (what.isEmpty() ? "" : " " + what) + (i.getBooleanExtra("quiet", false) ? " quiet" : "")
        + opened(i.getData()));
    // The app's own activity is single-task: a running one gets the intent.
    if (i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName())
        && main != null && !main.get().isDestroyed()) main.newIntent(i);
  }

  /** A content URI handed to another app opens to what it holds, as that app would read it. */
  private String opened(android.net.Uri u) {
    if (u == null || !"content".equals(u.getScheme())) return "";
    try (java.io.InputStream in = app.getContentResolver().openInputStream(u)) {
      return " (opens to " + in.readAllBytes().length + " bytes)";
    } catch (Exception e) {
      return " (does not open: " + e + ")";
    }
  }

  private void notifications() {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    Map<Integer, String> now = new HashMap<>();
    for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
      Bundle x = s.getNotification().extras;
      now.put(s.getId(), x.getCharSequence("android.title") + ": " + x.getCharSequence("android.text"));
    }
    for (Map.Entry<Integer, String> e : now.entrySet())
      if (!e.getValue().equals(notes.get(e.getKey()))) log.accept("notification " + e.getKey() + " " + e.getValue());
    for (Integer id : notes.keySet())
      if (!now.containsKey(id)) log.accept("notification " + id + " removed");
    notes.clear();
    notes.putAll(now);
  }

  /** Every window the app has added, its own activity's included. */
  static List<View> views() {
    List<View> v = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    return new ArrayList<>(v);
  }

  static boolean overlay(View v) {
    return v.getLayoutParams() instanceof WindowManager.LayoutParams
        && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
  }

  /** What a window shows, in words. */
  static String describe(View v) {
    if (v.getVisibility() != View.VISIBLE) return v.getClass().getSimpleName() + " (hidden)";
    if (v instanceof PetService.PetView) return "pet " + ((PetService.PetView) v).pet.id
        + " (" + ((PetService.PetView) v).pet.an + ")";
    if (v instanceof android.webkit.WebView) return PageShadow.pageOf((android.webkit.WebView) v) + " page";
    StringBuilder b = new StringBuilder();
    texts(v, b);
    return b.length() == 0 ? v.getClass().getSimpleName() : b.toString();
  }

  private static void texts(View v, StringBuilder b) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0)
      b.append(b.length() == 0 ? "" : " | ").append(((TextView) v).getText());
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
  }

  private void windows() {
    Map<View, String> now = new IdentityHashMap<>();
    for (View v : views()) if (overlay(v)) now.put(v, describe(v));
    for (Map.Entry<View, String> e : now.entrySet()) {
      String was = windows.get(e.getKey());
      if (was == null) log.accept("window added: " + e.getValue());
      else if (!was.equals(e.getValue())) log.accept("window shows: " + e.getValue());
    }
    for (View v : windows.keySet()) if (!now.containsKey(v)) log.accept("window removed: " + windows.get(v));
    windows.clear();
    windows.putAll(now);
  }

  private boolean home;

  /** The user goes to the home screen: the app's activity is paused and stopped. */
  void home() {
    if (main != null && !main.get().isDestroyed()) main.pause().stop();
    home = true;
    pump();
  }

  /** The user turns the phone (how: land or port): the display takes the new orientation, and
   *  the activity (unless in the background) and the running services hear of it. */
  void turn(String how) {
    RuntimeEnvironment.setQualifiers("+" + how);
    android.content.res.Configuration c = app.getResources().getConfiguration();
    if (main != null && !main.get().isDestroyed() && !home) main.configurationChange(c);
    for (ServiceController<? extends Service> s : services.values()) s.get().onConfigurationChanged(c);
    pump();
    android.util.DisplayMetrics m = app.getResources().getDisplayMetrics();
    log.accept("turned " + how + " " + m.widthPixels + "x" + m.heightPixels);
  }

  /** A PNG of the screen: the activity, then the windows over other apps where they stand. */
  void shot(File f) throws Exception {
    android.util.DisplayMetrics m = app.getResources().getDisplayMetrics();
    Bitmap b = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    c.drawColor(0xFF202020);
    for (View v : views()) {
      if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0) continue;
      boolean over = overlay(v);
      if (!over && (main == null || main.get().isFinishing() || home)) continue;
      c.saveLayerAlpha(0, 0, b.getWidth(), b.getHeight(), Math.round(v.getAlpha() * 255));
      if (over) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        c.translate(lp.x, lp.y);
        // A window that wraps its content is laid out again for what it shows now.
        if (lp.width == WindowManager.LayoutParams.WRAP_CONTENT) {
          v.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.AT_MOST),
              View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.AT_MOST));
          v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
      }
      v.draw(c);
      c.restore();
    }
    try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    log.accept("shot " + f + " " + b.getWidth() + "x" + b.getHeight());
  }

  /** Stops what runs, as the system does when the app's process ends. */
  void close() {
    for (Class<?> c : new ArrayList<>(services.keySet())) destroy(c.getName());
    if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
    pump();
  }
}
