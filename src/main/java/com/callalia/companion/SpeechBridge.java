package com.callalia.companion;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

/**
 * On-device speech recognition through the phone's SpeechRecognizer,
 * reported to the page as "stt" events.
 *
 * When a recogniser gives up at once, the next one is tried; one that
 * produces a result is moved to the front for next time.
 */
final class SpeechBridge implements RecognitionListener {

  private final MainActivity act;
  private final RikoBridge bridge;
  /**
   * The recogniser is driven from the main thread; these fields have no locking.
   */
  private SpeechRecognizer rec;
  private Intent intent;
  private boolean listening = false;
  /** The preferred recognisers found on the phone, then null for the
   * system default, in the order worth trying. */
  private final java.util.List<ComponentName> services = new ArrayList<>();
  private ComponentName current;
  /**
   * Needed because current == null is a real choice, the system default, and not the same as no
   * recogniser yet.
   */
  private boolean haveCurrent = false;
  /**
   * Index into services; begin() clamps it to the last entry.
   */
  private int attempt = 0;
  /** When the current take began, to tell a refusal from a sentence. */
  private long startedAt = 0;
  private boolean heard = false;
  /** Set when stop() asked for the take to end. */
  private boolean stopAsked = false;
  /** The loudest the room got, so a take with nothing in it is said to
   * be a take with nothing in it. */
  private float maxRms = -100;

  /** Known recognisers, in the order worth trying. The system default
   * is tried after these. */
  private static final String[] PREFERRED = {
      "com.google.android.googlequicksearchbox",
      "com.google.android.tts",
  };

  SpeechBridge(MainActivity act, RikoBridge bridge) {
    this.act = act; this.bridge = bridge;
  }

  void start(String lang) {
    if (!SpeechRecognizer.isRecognitionAvailable(act)) {
      event("error", null, "speech recognition is not available on this phone");
      event("end", null, null);
      return;
    }
    // Empty or "auto" means the phone's own language; a bare "en" means en-US.
    String language = (lang == null ? "" : lang.trim());
    // e.g. "" or "AUTO" gives the phone locale's tag, "en" gives "en-US", and anything else passes
    // as given.
    if (language.isEmpty() || language.equalsIgnoreCase("auto"))
      language = java.util.Locale.getDefault().toLanguageTag();
    else if (language.equalsIgnoreCase("en")) language = "en-US";
    Intent di = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    di.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    di.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
    di.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
    di.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, act.getPackageName());
    di.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    di.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    // How long a pause still counts as the end of the thing being said.
    di.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
    this.intent = di;
    // Looked up once; the order, including what keepCurrent() moves, then lasts for this bridge.
    if (services.isEmpty()) findServices();
    // A new start cancels the running take, which drops its result, then tries from the front
    // again.
    if (listening && rec != null) { rec.cancel(); }
    attempt = 0;
    begin();
  }

  /** The preferred recognisers this phone has, then null for the
   * system default. */
  private void findServices() {
    try {
      java.util.List<android.content.pm.ResolveInfo> all = act.getPackageManager()
          .queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
      // PREFERRED sets the order, not the query's. null is added even when the query fails, so
      // services is never empty.
      for (String pkg : PREFERRED) {
        for (android.content.pm.ResolveInfo ri : all) {
          if (ri.serviceInfo != null && pkg.equals(ri.serviceInfo.packageName))
            services.add(new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name));
        }
      }
    } catch (Exception e) { Log.w("Riko", "stt services", e); }
    services.add(null); // the system's own last
  }

  private void begin() {
    ComponentName cn = services.get(Math.min(attempt, services.size() - 1));
    // The recogniser is reused for the same component, and rebuilt, old one destroyed first, when
    // the component changes or after destroy().
    if (rec == null || !haveCurrent || !Objects.equals(cn, current)) {
      if (rec != null) try { rec.destroy(); } catch (Exception ignore) {}
      rec = cn != null
          ? SpeechRecognizer.createSpeechRecognizer(act, cn)
          : SpeechRecognizer.createSpeechRecognizer(act);
      rec.setRecognitionListener(this);
      current = cn; haveCurrent = true;
      Log.i("Riko", "stt uses " + (cn != null ? cn.flattenToShortString() : "the phone's default"));
    }
    // Per-take state is reset before listening, because onError() judges the take by it.
    heard = false;
    stopAsked = false;
    maxRms = -100;
    startedAt = SystemClock.elapsedRealtime();
    listening = true;
    rec.startListening(intent);
  }

  /** This one answers, so say it first next time. */
  private void keepCurrent() {
    // e.g. [A, B, null] with B answering at attempt 1 becomes [B, A, null] with attempt 0.
    if (attempt > 0 && attempt < services.size()) {
      ComponentName won = services.remove(attempt);
      services.add(0, won);
      attempt = 0;
    }
  }

  void stop() {
    if (rec != null && listening) {
      stopAsked = true;       // the person pressed: take the words, now
      rec.stopListening();    // request a final result rather than drop it
    }
  }

  void destroy() {
    if (rec != null) { rec.destroy(); rec = null; }
    // Clearing haveCurrent makes the next begin() build a fresh recogniser.
    listening = false; haveCurrent = false;
  }

  private void event(String type, String text, String error) {
    try {
      JSONObject e = new JSONObject().put("type", type);
      if (text != null) e.put("text", text);
      if (error != null) {
        e.put("message", error);
        // The loudest the room got this take and whether speech began,
        // so a failure can be told apart from a microphone that heard nothing.
        e.put("level", Math.round(maxRms));
        e.put("heard", heard);
      }
      bridge.emit("stt", e.toString());
    } catch (Exception ex) { Log.w("Riko", "stt event", ex); }
  }

  private static String first(Bundle b) {
    ArrayList<String> r = b == null ? null
        : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    // Empty string when there is no result; onPartialResults relies on that to send nothing.
    return (r == null || r.isEmpty()) ? "" : r.get(0);
  }

  // -------- RecognitionListener --------

  @Override public void onReadyForSpeech(Bundle p) { event("start", null, null); }
  @Override public void onBeginningOfSpeech() { heard = true; }
  @Override public void onRmsChanged(float v) { if (v > maxRms) maxRms = v; }
  @Override public void onBufferReceived(byte[] b) {}
  @Override public void onEndOfSpeech() {}
  @Override public void onEvent(int t, Bundle p) {}

  @Override public void onError(int error) {
    listening = false;
    // A request that came back the instant it was asked, with nothing
    // heard and no stop asked, is an engine not currently serving:
    // try the next recogniser. A missing microphone permission is not.
    boolean access = error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS;
    // e.g. an error 800 ms in with nothing heard moves to the next entry. The retry emits no error
    // or end, and the last entry gets no retry, since attempt + 1 must stay below the size.
    boolean instant = !heard && !stopAsked && !access
        && SystemClock.elapsedRealtime() - startedAt < 2500;
    if (instant && attempt + 1 < services.size()) {
      Log.i("Riko", "stt gave up at once (" + error + "), trying the next recogniser");
      attempt++; begin(); return;
    }
    String msg;
    switch (error) {
      case SpeechRecognizer.ERROR_AUDIO: msg = "audio"; break;
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: msg = "microphone permission denied"; break;
      case SpeechRecognizer.ERROR_NETWORK:
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: msg = "network"; break;
      case SpeechRecognizer.ERROR_NO_MATCH: msg = "no match"; break;
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: msg = "busy"; break;
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: msg = "silence"; break;
      default: msg = "error " + error;
    }
    event("error", null, msg);
    event("end", null, null);
  }

  @Override public void onResults(Bundle b) { listening = false; keepCurrent(); event("final", first(b), null); event("end", null, null); }

  @Override public void onPartialResults(Bundle b) {
    String txt = first(b);
    // A partial with text promotes the recogniser too, even if the take later fails.
    if (!txt.isEmpty()) { keepCurrent(); event("partial", txt, null); }
  }
}
