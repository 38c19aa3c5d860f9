/*
 * Each test calls the bridge through d.call on the app page and reads the results from the events
 * PageShadow recorded. HTTP is checked against a local HttpServer; the asset server is checked by
 * calling shouldInterceptRequest directly with Range headers; speech goes through
 * ShadowSpeechRecognizer; and the phone's voice is checked through the files left in the voiceout
 * cache. http waits for one request to finish and gathers its events, and body joins the bytes of
 * its chunk events.
 */
package com.callalia.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The bridge's own jobs, from the app's page. */
public class BridgeTest extends LaunchedApp {

  /** The http events of one request: head, chunks, then end or error. */
  private List<JSONObject> http(String rid) {
    // Waits through d.waitFor until an end or error event carrying this rid has been sent, so that
    // every event of the request is already recorded.
    d.waitFor(() -> PageShadow.events("app", "http").stream().anyMatch(e -> rid.equals(e.optString("rid"))
        && ("end".equals(e.optString("type")) || "error".equals(e.optString("type")))));
    List<JSONObject> out = new ArrayList<>();
    // Events keep the order they were sent in, so the head comes first and the end or error last.
    for (JSONObject e : PageShadow.events("app", "http")) if (rid.equals(e.optString("rid"))) out.add(e);
    return out;
  }

  private static byte[] body(List<JSONObject> events) {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Each chunk carries base64 bytes; they are decoded and appended in order, and any other event
    // type adds nothing.
    for (JSONObject e : events)
      if ("chunk".equals(e.optString("type"))) b.writeBytes(Base64.decode(e.optString("b64"), Base64.DEFAULT));
    return b.toByteArray();
  }

  @Test public void httpStreamsResponsesToThePage() throws Exception {
    byte[] big = new byte[40_000];
    // The pattern shows a lost, repeated or misplaced chunk: byte 1 is 7, while byte 37 is 259
    // truncated to 3.
    for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
    CountDownLatch release = new CountDownLatch(1);
    // Port 0 lets the system pick a free port, which is read back when the base url is built.
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/big", x -> { x.getResponseHeaders().add("X-Riko", "Yes"); x.sendResponseHeaders(200, big.length); x.getResponseBody().write(big); x.close(); });
    s.createContext("/echo", x -> { byte[] in = x.getRequestBody().readAllBytes(); x.sendResponseHeaders(200, in.length); x.getResponseBody().write(in); x.close(); });
    s.createContext("/missing", x -> { x.sendResponseHeaders(404, 4); x.getResponseBody().write("nope".getBytes()); x.close(); });
    s.createContext("/slow", x -> {
      // A length of 0 makes the response chunked with no set length, so the first 1000 bytes can
      // reach the bridge while the handler is still waiting.
      x.sendResponseHeaders(200, 0);
      OutputStream o = x.getResponseBody();
      o.write(new byte[1000]); o.flush();
      // The handler waits up to 5 seconds to be released and then writes 50,000 more bytes, which
      // a cancelled request must never deliver.
      try { release.await(5, TimeUnit.SECONDS); o.write(new byte[50_000]); } catch (Exception ignored) {}
      x.close();
    });
    s.start();
    String base = "http://127.0.0.1:" + s.getAddress().getPort();
    try {
      // The call itself answers with an empty object at once; the response comes afterwards as
      // events.
      assertEquals("{}", d.call("http.request", "{\"rid\":\"a\",\"url\":\"" + base + "/big\"}").toString());
      List<JSONObject> a = http("a");
      assertEquals(200, a.get(0).getInt("status"));
      // The header was sent as X-Riko and comes back under the lowercase name.
      assertEquals("Yes", a.get(0).getJSONObject("headers").getString("x-riko"));
      // At least a head, two chunks and an end, so 40,000 bytes are split over more than one
      // chunk.
      assertTrue(a.size() > 3);
      assertArrayEquals(big, body(a));
      assertEquals("end", a.get(a.size() - 1).getString("type"));

      // The method is given in lowercase, and bodyText becomes the request body that /echo sends
      // back.
      d.call("http.request", "{\"rid\":\"b\",\"method\":\"post\",\"url\":\"" + base + "/echo\",\"bodyText\":\"ping\"}");
      assertEquals("ping", new String(body(http("b"))));

      d.call("http.request", "{\"rid\":\"c\",\"url\":\"" + base + "/missing\"}");
      List<JSONObject> c = http("c");
      // A 404 still comes as a head with its status followed by the body, not as an error.
      assertEquals(404, c.get(0).getInt("status"));
      assertEquals("nope", new String(body(c)));

      int closed;
      // The socket is opened and closed again only to learn a port that nothing listens on, so the
      // connection is refused.
      try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
      d.call("http.request", "{\"rid\":\"d\",\"url\":\"http://127.0.0.1:" + closed + "/\"}");
      List<JSONObject> e = http("d");
      assertEquals("error", e.get(0).getString("type"));
      assertTrue(e.get(0).getString("message"), e.get(0).getString("message").startsWith("ConnectException"));

      d.call("http.request", "{\"rid\":\"e\",\"url\":\"" + base + "/slow\"}");
      d.waitFor(() -> PageShadow.events("app", "http").stream().anyMatch(x -> "e".equals(x.optString("rid")) && "chunk".equals(x.optString("type"))));
      // The cancel is sent after the first chunk has arrived; the server is released only
      // afterwards, so its later bytes would arrive only if the cancel failed.
      d.call("http.cancel", "{\"rid\":\"e\"}");
      release.countDown();
      d.run(300);
      List<JSONObject> cancelled = http("e");
      assertEquals(1000, body(cancelled).length);
      // http("e") waits for an end or an error, so with no error event the cancelled request must
      // have ended with an end event after exactly 1000 bytes.
      assertFalse(cancelled.stream().anyMatch(x -> "error".equals(x.optString("type"))));
    } finally {
      // Releasing the handler again here keeps a failed assertion from leaving it waiting out its
      // 5 seconds before the server stops.
      release.countDown();
      s.stop(0);
    }
  }

  private WebResourceResponse get(String path, String range) {
    // The request goes straight to the page's client under the app's origin, with a Range header
    // only when one is given.
    Map<String, String> h = new HashMap<>();
    if (range != null) h.put("Range", range);
    return shadowOf(act.web).getWebViewClient().shouldInterceptRequest(act.web,
        PageShadow.request(MainActivity.ORIGIN + path, h));
  }

  private static byte[] read(WebResourceResponse r) throws Exception { return r.getData().readAllBytes(); }

  @Test public void assetServerServesRangesAndNothingOutsideItsTrees() throws Exception {
    byte[] model = Files.readAllBytes(new File("stubs/assets/voice/t2s_chunk_int8.onnx").toPath());
    File cached = new File(new File(act.getCacheDir(), "voiceout"), "clip.wav");
    // The cached clip holds the first 1000 bytes of the model, so both trees can be checked
    // against the same source bytes.
    Files.write(cached.toPath(), Arrays.copyOf(model, 1000));
    for (String path : new String[]{"/assets/voice/t2s_chunk_int8.onnx", "/cache/clip.wav"}) {
      // 1000 for the cached clip; otherwise the model's full length.
      int len = path.startsWith("/cache/") ? 1000 : model.length;
      // A bounded range gives 206 and exactly bytes 100 to 199 inclusive, 100 bytes in all.
      WebResourceResponse r = get(path, "bytes=100-199");
      assertEquals(206, r.getStatusCode());
      assertEquals("bytes 100-199/" + len, r.getResponseHeaders().get("Content-Range"));
      assertArrayEquals(Arrays.copyOfRange(model, 100, 200), read(r));
      // An open-ended range runs from byte 500 to the last byte.
      assertArrayEquals(Arrays.copyOfRange(model, 500, len), read(get(path, "bytes=500-")));
      // A suffix range asks for the last 200 bytes; for the 1000-byte clip, Content-Range is
      // "bytes 800-999/1000".
      r = get(path, "bytes=-200");
      assertEquals("bytes " + (len - 200) + "-" + (len - 1) + "/" + len, r.getResponseHeaders().get("Content-Range"));
      assertArrayEquals(Arrays.copyOfRange(model, len - 200, len), read(r));
      // A range that starts at the length is past the end and gets 416.
      assertEquals(416, get(path, "bytes=" + len + "-").getStatusCode());
      assertEquals(200, get(path, null).getStatusCode());
    }
    assertTrue(new String(read(get("/assets/www/index.html", null))).contains("<script src=\"riko.js\">"));
    assertTrue(new String(read(get("/assets/www/riko.js", null))).contains("__rikoNativeResolve"));
    // Dot segments, plain or percent-encoded, a path that leaves the cache, an unknown root, a
    // bare folder and a missing file must each give 404.
    for (String bad : new String[]{"/assets/../assets/www/index.html", "/assets/%2E%2E/www/index.html",
        "/cache/../voiceout/clip.wav", "/other/www/index.html", "/cache/", "/assets/www/none.html"})
      assertEquals(bad, 404, get(bad, null).getStatusCode());
  }

  @Test public void speechHeardReachesThePageAndARecogniserThatGivesUpIsFollowed() throws Exception {
    ResolveInfo ri = new ResolveInfo();
    ri.serviceInfo = new ServiceInfo();
    ri.serviceInfo.packageName = "com.google.android.tts";
    ri.serviceInfo.name = "com.google.android.tts.Recognizer";
    // Registers one recognition service, so the first recognizer the bridge makes is expected to
    // be that service's.
    shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    d.call("stt.start", "{\"language\":\"en\"}");
    SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // A bare "en" is sent to the recognizer as "en-US".
    assertEquals("en-US", shadowOf(first).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // Gives up at once: the system's default is tried next, with nothing told to the page.
    shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    SpeechRecognizer next = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    assertNotEquals(first, next);
    assertTrue(PageShadow.events("app", "stt").isEmpty());
    // The same Bundle is reused; the second put replaces the partial text with the final one.
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hel")));
    shadowOf(next).triggerOnPartialResults(b);
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello Riko")));
    shadowOf(next).triggerOnResults(b);
    d.run(10);
    List<JSONObject> stt = PageShadow.events("app", "stt");
    // The end event has no text, and optString gives "" for it, hence the trailing space.
    assertEquals("[partial hel, final hello Riko, end ]", Arrays.toString(stt.stream()
        .map(e -> e.optString("type") + " " + e.optString("text")).toArray()));

    d.call("stt.start", "{\"language\":\"fr-FR\"}");
    // A full tag such as "fr-FR" is passed through as it is.
    assertEquals("fr-FR", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
        .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    d.call("stt.start", "{\"language\":\"auto\"}");
    // "auto" becomes the device's default locale tag.
    assertEquals(java.util.Locale.getDefault().toLanguageTag(), shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
  }

  @Test public void thePhonesVoiceSpeaksToACachedWav() throws Exception {
    File dir = new File(act.getCacheDir(), "voiceout");
    // 45 old sys_ files with rising modification times, so sys_old0 is the oldest and sys_old44
    // the newest.
    for (int i = 0; i < 45; i++) {
      File f = new File(dir, "sys_old" + i + ".wav");
      Files.write(f.toPath(), new byte[44]);
      f.setLastModified(1_000_000L + i);
    }
    JSONObject a = d.call("tts.system", "{\"text\":\"Hello there\"}");
    // The answer's url is the origin, then /cache/, then the file's name in voiceout.
    String name = a.getString("url").substring((MainActivity.ORIGIN + "/cache/").length());
    assertTrue(a.toString(), new File(dir, name).isFile());
    assertTrue(a.getDouble("duration") > 0);
    String[] left = dir.list((x, n) -> n.startsWith("sys_"));
    // The new file and the old ones together make 46, and 40 are kept, so the 6 oldest go,
    // sys_old0 to sys_old5, while sys_old44 stays.
    assertEquals(40, left.length);
    assertFalse(new File(dir, "sys_old5.wav").exists());
    assertTrue(new File(dir, "sys_old44.wav").exists());
    // Text that is only whitespace is refused.
    assertEquals("IllegalArgumentException: nothing to say", d.call("tts.system", "{\"text\":\" \"}").getString("error"));
  }

  @Test public void smallThingsForThePage() throws Exception {
    JSONObject info = d.call("app.info", null);
    assertEquals("1.47", info.getString("version"));
    assertEquals(35, info.getInt("sdk"));
    assertEquals("unknown method nosuch.method", d.call("nosuch.method", null).getString("error"));
    // JSON that doesn't parse is answered with "bad arguments" before the method runs.
    assertEquals("bad arguments", d.call("app.info", "{oops").getString("error"));

    d.call("keep.awake", "{\"on\":false}");
    // The window flag is checked only after d.run, so the change has time to apply.
    d.run(10);
    assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    d.call("keep.awake", "{\"on\":true}");
    d.run(10);
    assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
    d.call("haptic", "{\"ms\":1000}");
    // The length is clamped: 1000 ms becomes 200 and 1 ms becomes 5.
    assertEquals(200, shadowOf(v).getMilliseconds());
    d.call("haptic", "{\"ms\":1}");
    assertEquals(5, shadowOf(v).getMilliseconds());

    // Revoking answers with an empty object and starts the uninstall screen (a DELETE intent) for
    // the app's own package.
    assertEquals("{}", d.call("app.revoke", null).toString());
    assertTrue(log.toString(), log.contains("activity android.intent.action.DELETE package:com.callalia.companion"));
    android.app.ActivityManager am = (android.app.ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
    // User data is not cleared at once; it has been cleared only after 1800 ms of app time.
    assertFalse(shadowOf(am).isApplicationUserDataCleared());
    d.run(1800);
    assertTrue(shadowOf(am).isApplicationUserDataCleared());
  }
}
