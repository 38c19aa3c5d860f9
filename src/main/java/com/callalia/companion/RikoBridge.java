package com.callalia.companion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every capability the page can reach, dispatched by one bridge call.
 *
 * The web side speaks one dialect: call(method, json, callId) comes in,
 * window.__rikoNativeResolve(callId, json) goes out, and spontaneous
 * events leave through window.__rikoNativeEvent(name, json).
 *
 * Each capability lives in its own bridge so this file stays the router:
 * SpeechBridge (speech recognition), TtsBridge, HttpBridge, PhoneAgent,
 * and the updater. This file decides WHO answers a method name and moves
 * the bytes.
 */
final class RikoBridge {

  private final Context ctx;
  /** Null when the bridge runs without an activity. Everything that needs
   * the screen or the microphone checks this and answers with an error
   * rather than reaching for an Activity that is not there. */
  private final MainActivity act;
  private final WebView web;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ExecutorService misc = Executors.newCachedThreadPool();

  final VoiceEngine voice;
  final HttpBridge http;
  final SpeechBridge speech;
  final TtsBridge tts;
  final PhoneAgent phone;
  final Updater updater;

  /**
   * speech and tts stay null without an activity; the headless refusal in call() and the checks in
   * shutdown() keep them from being used.
   */
  RikoBridge(Context ctx, MainActivity act, WebView web, File dataDir) {
    this.ctx = ctx;
    this.act = act;
    this.web = web;
    this.voice = new VoiceEngine(ctx, dataDir);
    this.http = new HttpBridge(this);
    this.speech = act == null ? null : new SpeechBridge(act, this);
    this.tts = act == null ? null : new TtsBridge(ctx, dataDir);
    this.phone = new PhoneAgent(ctx, act, this);
    this.updater = new Updater(ctx, act, this);
  }

  RikoBridge(MainActivity act, WebView web, File dataDir) {
    this(act, act, web, dataDir);
  }

  /** True when there is no activity behind the bridge. */
  boolean headless() { return act == null; }

  /**
   * Runs on a WebView background thread, not the main thread. Every branch answers callId, either
   * here, on a worker, or through the handler that callId is passed to.
   */
  @JavascriptInterface
  public void call(String method, String argsJson, String callId) {
    JSONObject a;
    // Null or empty arguments become {}; unparsable ones are answered with an error before
    // routing, so no handler sees a null a.
    try { a = (argsJson == null || argsJson.isEmpty()) ? new JSONObject() : new JSONObject(argsJson); }
    catch (Exception e) { resolveError(callId, "bad arguments"); return; }

    // Prefix routes come before the headless refusal, so update, file, device, a11y, agent, pet
    // and local calls still run without an activity.
    if (method.startsWith("update.")) { updater.handle(callId, method, a); return; }
    if ("file.save".equals(method)) {
      misc.execute(() -> {
        try {
          FileSaver.save(ctx, a.optString("name", "file"), a.optString("mime"),
              a.optString("b64"));
          resolve(callId, new JSONObject());
        } catch (Throwable e) { resolveError(callId, err(e)); }
      });
      return;
    }

    // Device, accessibility, agent and pet calls go to the phone agent.
    if (method.startsWith("device.") || method.startsWith("a11y.")
        || method.startsWith("agent.") || method.startsWith("pet.")) {
      phone.handle(callId, method, a);
      return;
    }

    // Local model calls.
    if (method.startsWith("local.")) { LocalLlm.handle(ctx, this, callId, method, a); return; }

    // No activity, so no microphone to own and no screen to answer on.
    // Refuse in words instead of hanging on a resolve that will never come.
    if (act == null && (method.startsWith("stt.") || method.equals("tts.system")
        || method.equals("auth.google"))) {
      // stt.stop matches the stt. prefix too, which keeps speech, null here, from being used.
      resolveError(callId, "open the app for this");
      return;
    }

    switch (method) {
      // -------- voice --------
      case "voice.status":
        resolve(callId, voice.status());
        break;
      case "voice.load":
        voice.submit(() -> {
          try { resolve(callId, voice.load()); }
          catch (Throwable e) { resolveError(callId, err(e)); }
        });
        break;
      case "voice.synth":
        voice.submit(() -> {
          try {
            JSONArray ids = a.getJSONArray("ids");
            int[] arr = new int[ids.length()];
            for (int i = 0; i < arr.length; i++) arr[i] = ids.getInt(i);
            long seed = a.has("seed") && !a.isNull("seed") ? a.getLong("seed") : System.nanoTime();
            String vname = a.optString("voice", "");
            resolve(callId, voice.synth(arr, seed, vname));
          } catch (Throwable e) {
            Log.e("Riko", "voice.synth", e);
            resolveError(callId, err(e));
          }
        });
        break;

      // -------- on-device speech HEARD (SpeechRecognizer) --------
      case "stt.start":
        // The call is answered at once; whether recognition starts after the microphone check
        // reaches the page only as stt events.
        ui.post(() -> act.ensureMic(() -> {
          speech.start(a.optString("language", "en-US"));
        }));
        resolve(callId, new JSONObject());
        break;
      case "stt.stop":
        ui.post(speech::stop);
        resolve(callId, new JSONObject());
        break;
      // -------- on-device speech SAID (TextToSpeech) --------
      case "tts.system":
        misc.execute(() -> {
          try {
            resolve(callId, tts.speakToFile(a.optString("text"),
                (float) a.optDouble("rate", 1.0), (float) a.optDouble("pitch", 1.15)));
          } catch (Throwable e) {
            resolveError(callId, err(e));
          }
        });
        break;

      // -------- HTTP --------
      case "http.request":
        http.request(a);
        // This only acknowledges the request; the answer carries no response data.
        resolve(callId, new JSONObject());
        break;
      case "http.cancel":
        http.cancel(a.optString("rid"));
        resolve(callId, new JSONObject());
        break;

      // -------- misc --------
      case "auth.google":
        // Needs the app on screen for the account sheet.
        final String wid = a.optString("clientId");
        // Nothing resolves callId in this branch; it goes to googleSignIn along with the client
        // id.
        ui.post(() -> act.googleSignIn(callId, wid));
        break;
      case "keep.awake":
        if (act == null) { resolve(callId, new JSONObject()); break; }
        boolean on = a.optBoolean("on", true);
        ui.post(() -> {
          if (on) act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          else act.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        resolve(callId, new JSONObject());
        break;
      case "haptic":
        haptic(a.optInt("ms", 15));
        resolve(callId, new JSONObject());
        break;
      case "app.info":
        resolve(callId, appInfo());
        break;
      case "app.revoke":
        // Answered before anything else, since clearing user data ends the app's process and
        // nothing could answer afterwards.
        resolve(callId, new JSONObject());
        ui.post(() -> {
          // Send the user to the system uninstall sheet for this very
          // package (so the OS confirms removal), then clear our app data.
          try {
            // NEW_TASK lets this start from a context that is not an activity.
            ctx.startActivity(new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          } catch (Throwable ignore) {}
          // The wipe waits 1800 ms after the sheet is asked for; each step swallows its own
          // failure so the other still runs.
          ui.postDelayed(() -> {
            try {
              ((android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
                  .clearApplicationUserData();
            } catch (Throwable ignore) {}
          }, 1800);
        });
        break;
      default:
        resolveError(callId, "unknown method " + method);
    }
  }

  // -------- plumbing --------

  static String err(Throwable e) {
    // e.g. IllegalStateException with message "closed" gives "IllegalStateException: closed"; a
    // null message leaves the class name alone.
    String m = e.getMessage();
    return e.getClass().getSimpleName() + (m != null ? ": " + m : "");
  }

  void resolve(String callId, JSONObject result) {
    // callId and result go in as quoted JS string literals, so quotes or newlines cannot break the
    // script, and the page parses the result string itself. The && guard skips the call until the
    // hook exists.
    js("window.__rikoNativeResolve && window.__rikoNativeResolve("
        + JSONObject.quote(callId) + "," + JSONObject.quote(result.toString()) + ")");
  }

  void resolveError(String callId, String message) {
    JSONObject e = new JSONObject();
    try { e.put("error", message); } catch (Exception ignore) {}
    resolve(callId, e);
  }

  void emit(String name, String json) {
    js("window.__rikoNativeEvent && window.__rikoNativeEvent("
        + JSONObject.quote(name) + "," + JSONObject.quote(json) + ")");
  }

  private void js(String script) {
    // evaluateJavascript must run on the main thread; posting lets any thread resolve or emit, and
    // scripts reach the page in the order they were posted.
    ui.post(() -> {
      try { web.evaluateJavascript(script, null); }
      catch (Throwable t) { Log.w("Riko", "js", t); }
    });
  }

  // -------- app.info --------

  private JSONObject appInfo() {
    JSONObject o = new JSONObject();
    // A failure keeps whatever fields were already put, so the page may get a partial or empty
    // object.
    try {
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
      ((android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
      o.put("version", pi.versionName);
      o.put("abi", android.os.Build.SUPPORTED_ABIS[0]);
      o.put("cores", Runtime.getRuntime().availableProcessors());
      o.put("memMB", mi.totalMem / (1024 * 1024));
      o.put("sdk", android.os.Build.VERSION.SDK_INT);
      o.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
      o.put("publicBuild", BuildConfig.PUBLIC_BUILD);
    } catch (Exception ignore) {}
    return o;
  }

  private void haptic(int ms) {
    try {
      android.os.Vibrator v = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
      if (v != null && v.hasVibrator()) {
        int d = Math.max(5, Math.min(ms, 200));
        v.vibrate(android.os.VibrationEffect.createOneShot(d, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
      }
    } catch (Exception ignore) {}
  }

  void shutdown() {
    voice.close();
    http.shutdown();
    // Destroyed on the main thread like the recogniser's other calls; shutdownNow interrupts work
    // still running on the pool.
    if (speech != null) ui.post(speech::destroy);
    if (tts != null) tts.close();
    misc.shutdownNow();
  }
}
