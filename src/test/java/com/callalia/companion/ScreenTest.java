package com.callalia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;

/** The agent's reach into the screen (a11y.*) and the notification shade (device.*). */
public class ScreenTest extends LaunchedApp {
  private ServiceController<RikoAccessibility> a11y;

  @After public void disconnect() {
    d.call("a11y.private", "{\"apps\":[]}");
    if (a11y != null) a11y.destroy();
  }

  @Test public void maskingRules() throws Exception {
    assertEquals("Call •••-•••-•••• or •••• •••• but not 123", RikoAccessibility.mask("Call 555-123-4567 or 1234 5678 but not 123"));
    assertEquals("••, ••• •!", RikoAccessibility.maskAll("Hi, Ann 2!"));
    for (String s : new String[]{"Your OTP is", "enter the PIN", "2FA on", "Verification", "new password", "Code:"})
      assertTrue(s, RikoAccessibility.codey(s));
    for (String s : new String[]{"pincode", "codec", "no secrets", "spinning"})
      assertFalse(s, RikoAccessibility.codey(s));
    d.call("a11y.private", "{\"apps\":[\"com.bank\"]}");
    assertTrue(RikoAccessibility.isPrivate("com.bank"));
    d.call("a11y.private", "{\"apps\":[\"com.chat\"]}");
    assertFalse(RikoAccessibility.isPrivate("com.bank"));
    assertFalse(RikoAccessibility.isPrivate(null));
  }

  @Test public void accessibilityAndNotificationAccessOff() throws Exception {
    assertFalse(d.call("a11y.status", null).getBoolean("on"));
    for (String m : new String[]{"a11y.screen", "a11y.tap", "a11y.type", "a11y.scroll", "a11y.back", "a11y.home"})
      assertTrue(m, d.call(m, "{}").getString("error").startsWith("accessibility is off"));
    assertEquals("notification access is off", d.call("device.notifications", null).getString("error"));
    Settings.Secure.putString(d.app.getContentResolver(), "enabled_notification_listeners",
        "com.callalia.companion/com.callalia.companion.RikoNotifications");
    assertTrue(d.call("device.playing", null).getString("error").contains("isn't connected yet"));
    d.call("a11y.allow", null);
    assertTrue(log.contains("activity android.settings.ACCESSIBILITY_SETTINGS null"));
  }

  private static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String text, int l, int t, int r, int b) {
    AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
    n.setText(text);
    n.setVisibleToUser(true);
    n.setBoundsInScreen(new Rect(l, t, r, b));
    shadowOf(parent).addChild(n);
    return n;
  }

  private RikoAccessibility connect() {
    a11y = Robolectric.buildService(RikoAccessibility.class).create();
    a11y.get().onServiceConnected();
    AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
    root.setPackageName("com.bank");
    root.setVisibleToUser(true);
    node(root, "Welcome back", 0, 0, 200, 40);
    node(root, "Sign in", 20, 100, 120, 140).setClickable(true);
    AccessibilityNodeInfo code = node(root, "Code 482913", 0, 200, 300, 260);
    code.setEditable(true);
    code.setFocused(true);
    AccessibilityNodeInfo pass = node(root, "hunter22", 0, 300, 300, 360);
    pass.setEditable(true);
    pass.setPassword(true);
    node(root, null, 0, 400, 10, 410);
    shadowOf(a11y.get()).setRootInActiveWindow(root);
    return a11y.get();
  }

  @Test public void theScreenComesBackMaskedAndPrivateAppsAreNotRead() throws Exception {
    connect();
    assertTrue(d.call("a11y.status", null).getBoolean("on"));
    JSONObject s = d.call("a11y.screen", null);
    assertEquals("com.bank", s.getString("app"));
    JSONArray n = s.getJSONArray("nodes");
    assertEquals(4, n.length());
    assertEquals("{\"text\":\"Welcome back\",\"x\":100,\"y\":20,\"click\":false,\"edit\":false,\"scroll\":false}", n.get(0).toString());
    assertEquals("Sign in", n.getJSONObject(1).getString("text"));
    assertTrue(n.getJSONObject(1).getBoolean("click"));
    assertEquals(70, n.getJSONObject(1).getInt("x"));
    assertEquals("•••• ••••••", n.getJSONObject(2).getString("text"));
    assertTrue(n.getJSONObject(2).getBoolean("edit"));
    assertEquals("••••••••", n.getJSONObject(3).getString("text"));

    d.call("a11y.private", "{\"apps\":[\"com.bank\"]}");
    assertEquals("{\"app\":\"com.bank\",\"private\":true}", d.call("a11y.screen", null).toString());
  }

  @Test public void tapTypeAndBack() throws Exception {
    RikoAccessibility s = connect();
    d.call("pet.show", "{\"ids\":[\"riko\"]}");
    d.waitFor(() -> Device.views().stream().anyMatch(v -> v instanceof PetService.PetView));
    PetService.Pet p = null;
    for (View v : Device.views()) if (v instanceof PetService.PetView) p = ((PetService.PetView) v).pet;
    d.call("agent.begin", "{\"text\":\"Signing in\",\"id\":\"riko\"}");
    RikoBridge app = d.bridge(false);
    app.call("a11y.tap", "{\"x\":70,\"y\":120}", "tap");
    d.run(50);
    assertEquals(PetService.State.HOP, p.state);
    assertTrue(shadowOf(s).getGesturesDispatched().isEmpty());
    d.run(1000);
    List<ShadowAccessibilityService.GestureDispatch> g = shadowOf(s).getGesturesDispatched();
    assertEquals(1, g.size());
    RectF at = new RectF();
    g.get(0).description().getStroke(0).getPath().computeBounds(at, true);
    assertEquals(new RectF(70, 120, 70, 120), at);
    assertNull(PageShadow.answer("tap"));
    // The system tells the gesture's end.
    g.get(0).callback().onCompleted(g.get(0).description());
    d.run(10);
    assertEquals("{}", PageShadow.answer("tap").toString());

    d.call("a11y.type", "{\"text\":\"Code 1\"}");
    AccessibilityNodeInfo field = s.getRootInActiveWindow().getChild(2);
    assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) shadowOf(field).getPerformedActionsWithArgs().get(0).first);
    assertEquals("Code 1", shadowOf(field).getPerformedActionsWithArgs().get(0).second
        .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
    d.call("a11y.back", null);
    assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(s).getGlobalActionsPerformed());
    assertEquals("nothing here scrolls", d.call("a11y.scroll", null).getString("error"));
  }

  private static StatusBarNotification sbn(String pkg, int id, String title, String text, long at) {
    Notification n = new Notification.Builder(org.robolectric.RuntimeEnvironment.getApplication(), "x")
        .setContentTitle(title).setContentText(text).build();
    return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null, at);
  }

  @Test public void notificationsOfOtherAppsNewestFirstWithCodesMaskedWhole() throws Exception {
    ServiceController<RikoNotifications> n = Robolectric.buildService(RikoNotifications.class).create();
    n.get().onListenerConnected();
    shadowOf(n.get()).addActiveNotification(sbn("com.chat", 1, "Ann", "Lunch at noon?", 1000));
    shadowOf(n.get()).addActiveNotification(sbn("com.bank", 2, "Bank", "Your code is 1234", 3000));
    shadowOf(n.get()).addActiveNotification(sbn("com.callalia.companion", 3, "Riko", "Mine", 4000));
    JSONObject o = d.call("device.notifications", "{\"max\":5}");
    JSONArray items = o.getJSONArray("items");
    assertEquals(2, o.getInt("count"));
    assertEquals(2, items.length());
    assertEquals("••••", items.getJSONObject(0).getString("title"));
    assertEquals("•••• •••• •• ••••", items.getJSONObject(0).getString("text"));
    assertEquals("Lunch at noon?", items.getJSONObject(1).getString("text"));
    assertEquals("com.chat", items.getJSONObject(1).getString("app"));
    n.destroy();
  }
}
