package com.callalia.companion;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.ValueCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start's page: Robolectric's WebView runs no script, so this plays the part of the two
 * pages (www/index.html and www/mini.html). Loading one of them fetches it through the WebView's
 * own client, as the renderer would, then does what the page does once it has loaded: it calls
 * pet.ready through RikoNative. Every script the app sends to a page is kept, in order, and told
 * to the listener in a readable form.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {

  /** One script the app sent to a page: which page, and the script. */
  static final class Sent {
    final String page, script;
    Sent(String page, String script) { this.page = page; this.script = script; }
    /** For __rikoNative* scripts: {"resolve"|"event", id or name, json}; else null. */
    String[] parts() {
      int at = script.lastIndexOf("window.__rikoNative");
      if (at < 0) return null;
      int open = script.indexOf('(', at);
      String kind = script.substring(at + "window.__rikoNative".length(), open);
      try {
        JSONArray a = new JSONArray("[" + script.substring(open + 1, script.lastIndexOf(')')) + "]");
        return new String[]{kind.toLowerCase(), a.getString(0), a.getString(1)};
      } catch (Exception e) { return null; }
    }
  }

  static final List<Sent> sent = Collections.synchronizedList(new ArrayList<>());
  static volatile java.util.function.Consumer<String> listener = s -> {};

  @org.robolectric.annotation.RealObject private WebView real;

  static String pageOf(WebView v) {
    return v.getContext() instanceof MainActivity ? "app" : "brain";
  }

  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> cb) {
    super.evaluateJavascript(script, cb);
    Sent s = new Sent(pageOf(real), script);
    sent.add(s);
    String[] p = s.parts();
    listener.accept(s.page + " " + (p == null ? "script " + script : p[0] + " " + p[1] + " " + p[2]));
  }

  /** True once the page has been answered for callId. */
  static boolean answered(String callId) { return answer(callId) != null; }

  /** The answer to callId, or null before it comes. */
  static JSONObject answer(String callId) {
    for (String[] p : parts(null, "resolve")) if (callId.equals(p[1])) return json(p[2]);
    return null;
  }

  /** The events of that name sent to that page ("app", "brain", or null for either). */
  static List<JSONObject> events(String page, String name) {
    List<JSONObject> out = new ArrayList<>();
    for (String[] p : parts(page, "event")) if (name.equals(p[1])) out.add(json(p[2]));
    return out;
  }

  private static List<String[]> parts(String page, String kind) {
    List<String[]> out = new ArrayList<>();
    synchronized (sent) {
      for (Sent s : sent) {
        String[] p = s.parts();
        if (p != null && kind.equals(p[0]) && (page == null || page.equals(s.page))) out.add(p);
      }
    }
    return out;
  }

  private static JSONObject json(String s) {
    try { return new JSONObject(s); } catch (Exception e) { throw new IllegalStateException(s, e); }
  }

  @Implementation
  protected void loadUrl(String url) {
    super.loadUrl(url);
    // Posted, as a page finishes loading after loadUrl has returned.
    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
      WebResourceResponse r = getWebViewClient().shouldInterceptRequest(real, request(url, new HashMap<>()));
      int bytes = 0;
      if (r != null && r.getData() != null) {
        try (InputStream in = r.getData()) { bytes = in.readAllBytes().length; } catch (Exception ignored) {}
      }
      // A response made without a status (a streamed asset) is a 200 to the WebView.
      int status = r == null ? 404 : r.getStatusCode() == 0 ? 200 : r.getStatusCode();
      listener.accept(pageOf(real) + " loaded " + Uri.parse(url).getPath() + " " + status + " (" + bytes + " bytes)");
      if (status != 200) return;
      getWebViewClient().onPageFinished(real, url);
      // What the page's load handler does.
      Object bridge = getJavascriptInterface("RikoNative");
      if (bridge instanceof RikoBridge) ((RikoBridge) bridge).call("pet.ready", "{}", "load");
    });
  }

  /** A GET the renderer would make. */
  static WebResourceRequest request(String url, Map<String, String> headers) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }
}
