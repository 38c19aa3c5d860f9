/*
 * Renders text to speech into WAV files through the platform TextToSpeech engine and returns each
 * file's URL and length as JSON. The constructor starts engine setup, and its callback sets ok,
 * picks a voice, installs the progress listener and releases the ready latch. speakToFile waits on
 * that latch, queues a render under a fresh id, then waits on a per-id latch that finish releases
 * with the outcome. After a successful render, prune trims old files and wavSeconds reads the
 * length.
 */
package com.callalia.companion;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Owns the Android TextToSpeech engine and renders speech to WAV files
 * in the given output directory.
 */
final class TtsBridge {

  private TextToSpeech tts;
  private final File outDir;
  private final CountDownLatch ready = new CountDownLatch(1);
  /**
   * Set on the engine's init callback thread and read by speakToFile callers, hence volatile.
   */
  private volatile boolean ok = false;
  /**
   * Maps each pending render id to the latch its caller waits on; results holds the outcome until
   * that caller removes it.
   */
  private final Map<String, CountDownLatch> waits = new ConcurrentHashMap<>();
  private final Map<String, Boolean> results = new ConcurrentHashMap<>();

  TtsBridge(Context ctx, File outDir) {
    this.outDir = outDir;
    tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
      ok = status == TextToSpeech.SUCCESS;
      if (ok) {
        tts.setLanguage(Locale.US);
        // Prefer an offline, female-sounding English voice if one exists
        try {
          for (Voice v : tts.getVoices()) {
            String n = v.getName().toLowerCase(Locale.ROOT);
            if (v.getLocale().getLanguage().equals("en")
                && !v.isNetworkConnectionRequired()
                && (n.contains("female") || n.contains("#female") || n.contains("-tpf-") || n.contains("sfg"))) {
              tts.setVoice(v);
              break;
            }
          }
        } catch (Exception ignored) {}
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override public void onStart(String id) {}
          @Override public void onDone(String id) { finish(id, true); }
          @Override public void onError(String id) { finish(id, false); }
        });
      }
      // Counted down whether or not init succeeded, so callers stop waiting as soon as setup ends.
      ready.countDown();
    });
  }

  // Keeps only the newest 40 system voice files
  private void prune() {
    File[] old = outDir.listFiles((d, n) -> n.startsWith("sys_") && n.endsWith(".wav"));
    if (old == null || old.length <= 40) return;
    Arrays.sort(old, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
    // Sorted oldest first, so with 43 files the first three are deleted and the newest 40 kept.
    for (int i = 0; i < old.length - 40; i++) old[i].delete();
  }

  private void finish(String id, boolean success) {
    // The result is stored before the latch is released, so the woken caller finds it.
    results.put(id, success);
    CountDownLatch latch = waits.remove(id);
    if (latch != null) latch.countDown();
  }

  /** Render to a WAV file in the output dir; returns its URL plus its length in seconds. */
  JSONObject speakToFile(String text, float rate, float pitch) throws Exception {
    if (!ready.await(10, TimeUnit.SECONDS) || !ok) {
      throw new IllegalStateException("Android voice is not available");
    }
    if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("nothing to say");

    String id = UUID.randomUUID().toString().substring(0, 8);
    File out = new File(outDir, "sys_" + id + ".wav");
    CountDownLatch latch = new CountDownLatch(1);
    // Registered before queueing, so a fast onDone cannot arrive before the latch exists.
    waits.put(id, latch);

    // Rate and pitch are engine-wide settings, so the lock stops another call from changing them
    // between setting and queueing.
    synchronized (this) {
      tts.setSpeechRate(rate);
      tts.setPitch(pitch);
      Bundle params = new Bundle();
      int r = tts.synthesizeToFile(text, params, out, id);
      if (r != TextToSpeech.SUCCESS) { waits.remove(id); throw new IllegalStateException("Android voice failed"); }
    }
    // An onError outcome takes the same path as a timeout.
    if (!latch.await(30, TimeUnit.SECONDS) || !Boolean.TRUE.equals(results.remove(id))) {
      throw new IllegalStateException("Android voice timed out");
    }

    prune();
    JSONObject j = new JSONObject();
    j.put("url", "https://appassets.androidplatform.net/cache/" + out.getName());
    j.put("duration", wavSeconds(out));
    return j;
  }

  private static double wavSeconds(File f) {
    try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
      byte[] hdr = new byte[44];
      raf.readFully(hdr);
      // Reads the little-endian byte rate at header offset 28 and counts every byte after the
      // 44-byte header as audio, so 96044 bytes at 48000 bytes per second gives 2.0 seconds. A
      // zero rate or a read failure gives 1.0.
      int byteRate = (hdr[28] & 0xff) | ((hdr[29] & 0xff) << 8) | ((hdr[30] & 0xff) << 16) | ((hdr[31] & 0xff) << 24);
      long dataLen = f.length() - 44;
      return byteRate > 0 ? (double) dataLen / byteRate : 1.0;
    } catch (Exception e) { return 1.0; }
  }

  void close() { try { tts.shutdown(); } catch (Exception ignored) {} }
}
