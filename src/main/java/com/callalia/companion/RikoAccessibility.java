package com.callalia.companion;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the screen for the phone agent and acts on it: taps, typing,
 * scrolling, back and home.
 *
 * What it returns is a compact list of the nodes worth acting on, with
 * their centres, and nothing more. Private apps are never read, and the
 * text that is returned is masked the way the notifications are.
 */
public final class RikoAccessibility extends AccessibilityService {

  /** The connected service, or null. */
  static volatile RikoAccessibility me;

  /** Apps the page listed as private; kept in memory, the page sends them again when it starts. */
  private static volatile Set<String> privateApps = Collections.emptySet();

  /** While on, window changes are told to the task owner's page. */
  private volatile boolean watching = false;

  private static final Pattern DIGITS = Pattern.compile("\\d(?:[ -]?\\d){3,}");
  private static final Pattern CODEY = Pattern.compile(
      "\\b(code|otp|passcode|password|pin|verification|2fa)\\b", Pattern.CASE_INSENSITIVE);

  @Override protected void onServiceConnected() { me = this; }
  @Override public boolean onUnbind(android.content.Intent i) { me = null; return super.onUnbind(i); }
  @Override public void onDestroy() { me = null; super.onDestroy(); }
  @Override public void onInterrupt() {}

  @Override public void onAccessibilityEvent(AccessibilityEvent e) {
    if (!watching || e == null || e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
    RikoBridge b = PhoneAgent.taskOwner;
    if (b == null) return;
    try {
      b.emit("a11y", new JSONObject().put("type", "window")
          .put("app", e.getPackageName() == null ? "" : e.getPackageName().toString()).toString());
    } catch (Exception ignore) {}
  }

  void watch(boolean on) { watching = on; }

  static void setPrivate(JSONArray apps) {
    Set<String> s = new HashSet<>();
    for (int i = 0; apps != null && i < apps.length(); i++) s.add(apps.optString(i));
    privateApps = s;
  }

  static boolean isPrivate(String pkg) { return pkg != null && privateApps.contains(pkg); }

  /** Every digit in a run of four or more (spaces or dashes between them count) becomes •. */
  static String mask(String t) {
    if (t == null) return "";
    Matcher m = DIGITS.matcher(t);
    StringBuffer out = new StringBuffer();
    while (m.find()) m.appendReplacement(out, m.group().replaceAll("\\d", "•"));
    m.appendTail(out);
    return out.toString();
  }

  /** Every letter and digit becomes •. */
  static String maskAll(String t) {
    return t == null ? "" : t.replaceAll("[\\p{L}\\p{N}]", "•");
  }

  /** True when the text speaks of a one-time code or a secret. */
  static boolean codey(String t) { return t != null && CODEY.matcher(t).find(); }

  /** The active window's app and its visible nodes worth acting on. */
  JSONObject screen() throws Exception {
    AccessibilityNodeInfo root = getRootInActiveWindow();
    String app = root == null || root.getPackageName() == null ? "" : root.getPackageName().toString();
    JSONObject o = new JSONObject().put("app", app);
    if (isPrivate(app)) return o.put("private", true);
    JSONArray nodes = new JSONArray();
    Rect r = new Rect();
    for (AccessibilityNodeInfo n : nodes(root)) {
      if (!n.isVisibleToUser()) continue;
      CharSequence raw = n.getText() != null && n.getText().length() > 0 ? n.getText() : n.getContentDescription();
      String text = RikoNotifications.clean(raw, 120);
      if (text.isEmpty() && !n.isClickable() && !n.isEditable() && !n.isScrollable()) continue;
      if (n.isPassword() || codey(text)) text = maskAll(text);
      n.getBoundsInScreen(r);
      nodes.put(new JSONObject().put("text", text).put("x", r.centerX()).put("y", r.centerY())
          .put("click", n.isClickable()).put("edit", n.isEditable()).put("scroll", n.isScrollable()));
    }
    return o.put("nodes", nodes);
  }

  /** A short tap at (x, y); done hears whether it completed. */
  void tap(int x, int y, Consumer<Boolean> done) {
    Path p = new Path();
    p.moveTo(x, y);
    GestureDescription g = new GestureDescription.Builder()
        .addStroke(new GestureDescription.StrokeDescription(p, 0, 50)).build();
    boolean sent = dispatchGesture(g, new GestureResultCallback() {
      @Override public void onCompleted(GestureDescription d) { done.accept(true); }
      @Override public void onCancelled(GestureDescription d) { done.accept(false); }
    }, null);
    if (!sent) done.accept(false);
  }

  /** Types into the focused field. */
  boolean type(String text) {
    AccessibilityNodeInfo f = first(n -> n.isFocused() && n.isEditable());
    if (f == null) return false;
    Bundle args = new Bundle();
    args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
    return f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
  }

  /** Scrolls the first scrollable node forward or back. */
  boolean scroll(boolean forward) {
    AccessibilityNodeInfo n = first(AccessibilityNodeInfo::isScrollable);
    return n != null && n.performAction(forward
        ? AccessibilityNodeInfo.ACTION_SCROLL_FORWARD : AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
  }

  /** The first node of the active window, breadth first, that matches. */
  private AccessibilityNodeInfo first(Predicate<AccessibilityNodeInfo> match) {
    for (AccessibilityNodeInfo n : nodes(getRootInActiveWindow())) if (match.test(n)) return n;
    return null;
  }

  /** Every node under root, breadth first. */
  private static List<AccessibilityNodeInfo> nodes(AccessibilityNodeInfo root) {
    List<AccessibilityNodeInfo> out = new ArrayList<>();
    if (root != null) out.add(root);
    for (int at = 0; at < out.size(); at++) {
      AccessibilityNodeInfo n = out.get(at);
      for (int i = 0; i < n.getChildCount(); i++) {
        AccessibilityNodeInfo c = n.getChild(i);
        if (c != null) out.add(c);
      }
    }
    return out;
  }
}
