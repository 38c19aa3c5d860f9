package com.callalia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/** The pets on screen, as the page shows them and as a person touches them. */
public class PetsTest extends LaunchedApp {

  private PetService.Pet pet() {
    for (View v : Device.views()) if (v instanceof PetService.PetView) return ((PetService.PetView) v).pet;
    return null;
  }

  private PetService.Pet show() {
    d.call("pet.show", "{\"ids\":[\"riko\"],\"talk\":\"riko\"}");
    d.waitFor(() -> pet() != null && "idle".equals(pet().an));
    return pet();
  }

  /** The overlay window that shows this text, or null. */
  private static View window(String text) {
    for (View v : Device.views()) if (Device.overlay(v) && Device.describe(v).contains(text)) return v;
    return null;
  }

  private static <T extends View> T find(View root, Class<T> c) {
    if (c.isInstance(root)) return c.cast(root);
    if (root instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
        T t = find(((android.view.ViewGroup) root).getChildAt(i), c);
        if (t != null) return t;
      }
    return null;
  }

  private void touch(PetService.Pet p, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    p.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  private void tap(PetService.Pet p, float zone) {
    float y = p.headY() + p.bodyH() * zone;
    touch(p, MotionEvent.ACTION_DOWN, p.x, y);
    touch(p, MotionEvent.ACTION_UP, p.x, y);
  }

  private int ground() { return ReflectionHelpers.getField(d.service(PetService.class), "ground"); }

  @Test public void petsAreShownAndSpokenTo() throws Exception {
    assertTrue(d.call("pet.allowed", null).getBoolean("allowed"));
    PetService.Pet p = show();
    assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("brain loaded /assets/www/mini.html 200 (")));
    assertEquals(ground(), p.y, 0.5f);
    assertNotNull(d.call(true, "pet.ready", null));
    d.call("pet.say", "{\"text\":\"Hello there\",\"finished\":true}");
    assertNotNull(window("Riko: Hello there"));
    TextView her = ReflectionHelpers.getField(d.service(PetService.class), "bubHer");
    assertEquals("her short line fits on one line of the bubble", 1, her.getLineCount());
    d.call("pet.feel", "{\"feeling\":\"shy\"}");
    d.run(50);
    assertEquals("shy", p.an);
    d.call("pet.picture", "{\"on\":true}");
    assertEquals(0f, p.view.getAlpha(), 0f);
    d.call("pet.picture", "{\"on\":false}");
    assertEquals(1f, p.view.getAlpha(), 0f);
    d.call("pet.forget", null);
    assertEquals("forget", PageShadow.events("brain", "pet").get(0).getString("type"));
    d.call("pet.hide", null);
    assertNull(pet());
    assertNull(d.service(PetService.class));
  }

  @Test public void turnedSidewaysSheStandsOnTheNewFloorWithinTheScreen() {
    PetService.Pet p = show();
    d.home();
    d.turn("land");
    d.run(100);
    android.util.DisplayMetrics m = d.app.getResources().getDisplayMetrics();
    assertTrue(ground() <= m.heightPixels);
    assertEquals(ground(), p.y, 0.5f);
    assertTrue(p.x < m.widthPixels);
  }

  @Test public void withoutTheOverlayPermissionNoPetIsShown() throws Exception {
    ShadowSettings.setCanDrawOverlays(false);
    assertFalse(d.call("pet.allowed", null).getBoolean("allowed"));
    assertEquals("the permission to draw over other apps is missing",
        d.call("pet.show", "{\"ids\":[\"riko\"]}").getString("error"));
    assertNull(d.service(PetService.class));
    d.call("pet.allow", null);
    assertTrue(log.toString(), log.contains("activity android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.callalia.companion"));
  }

  private String note(int id) {
    Notification n = shadowOf(d.app.getSystemService(NotificationManager.class)).getNotification(id);
    return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  @Test public void aTaskFromBeginToEnd() throws Exception {
    PetService.Pet p = show();
    d.call("agent.begin", "{\"text\":\"Opening settings\",\"id\":\"riko\"}");
    assertEquals("Riko is using your phone: Opening settings", note(7));
    assertEquals("type", p.an);
    assertTrue((p.lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    d.call("agent.status", "{\"text\":\"Step 2\"}");
    assertEquals("Riko is using your phone: Step 2", note(7));
    assertNotNull(window("Riko: Step 2"));
    d.call("agent.end", "{\"summary\":\"Done\",\"feeling\":\"love\"}");
    assertEquals("Riko: Done", note(8));
    assertNull(note(7));
    d.run(600);
    assertEquals("love", p.an);
    assertNull(PhoneAgent.taskOwner);

    // The ongoing notification's Stop tells the page.
    d.call("agent.begin", "{\"text\":\"Again\",\"id\":\"riko\"}");
    Notification n = shadowOf(d.app.getSystemService(NotificationManager.class)).getNotification(7);
    n.actions[0].actionIntent.send();
    d.run(50);
    assertEquals("stop", PageShadow.events("app", "agent").get(0).getString("type"));
    assertNull(d.service(AgentService.class));
  }

  @Test public void aTapOnTopPatsHer() throws Exception {
    PetService.Pet p = show();
    for (int i = 1; i <= 5; i++) {
      tap(p, 0.1f);
      assertEquals(i == 5 ? "love" : i == 3 ? "giggle" : "patf", p.an);
      d.run(1700);
    }
    tap(p, 0.1f);
    assertEquals(3, p.hearts.size());
    d.run(10);
    List<JSONObject> pats = PageShadow.events("app", "pet");
    assertEquals(6, pats.size());
    assertEquals("pat", pats.get(5).getString("type"));
    assertEquals(6, pats.get(5).getInt("count"));
  }

  @Test public void chatThroughThePencil() throws Exception {
    PetService.Pet p = show();
    tap(p, 0.5f);
    View pencil = window("✏️");
    assertNotNull(pencil);
    pencil.performClick();
    d.run(600);
    View card = window("Hi! What's up?");
    assertNotNull(card);
    assertEquals(PetService.State.CHAT, p.state);
    EditText field = find(card, EditText.class);
    field.setText("hello Riko");
    field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
    d.run(50);
    assertNull(window("Hi! What's up?"));
    assertNotNull(window("You: hello Riko"));
    JSONObject chat = PageShadow.events("brain", "pet").get(0);
    assertEquals("chat", chat.getString("type"));
    assertEquals("riko", chat.getString("id"));
    assertEquals("hello Riko", chat.getString("text"));
    d.call("pet.say", "{\"text\":\"Hi there!\",\"finished\":true}");
    assertNotNull(window("Riko: Hi there!"));
    // Reopened, the chat holds her answer in place of the "…".
    window("Riko: Hi there!").performClick();
    d.run(600);
    assertTrue(Device.describe(window("hello Riko")).contains("hello Riko | Hi there!"));
    assertFalse(Device.describe(window("hello Riko")).contains("…"));

    // With no answer in 30 s she says so.
    EditText again = find(window("hello Riko"), EditText.class);
    again.setText("are you there?");
    again.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
    d.run(30_100);
    assertNotNull(window("I couldn't reach my brain"));
  }

  @Test public void heldAndMovedSheIsPickedUpThenThrownSheFallsBouncesAndLands() {
    PetService.Pet p = show();
    float x = p.x, y = p.y - 20;
    touch(p, MotionEvent.ACTION_DOWN, x, y);
    List<PetService.State> seen = new ArrayList<>();
    float tilt = 0;
    for (int i = 1; i <= 15; i++) {
      d.run(16);
      touch(p, MotionEvent.ACTION_MOVE, x + i * 12, y - i * 20);
      tilt = Math.max(tilt, Math.abs(p.ang));
    }
    assertEquals(PetService.State.DRAG, p.state);
    assertEquals("lifted", p.an);
    assertTrue(tilt > 1);
    touch(p, MotionEvent.ACTION_UP, x + 180, y - 300);
    boolean bounced = false;
    for (int i = 0; i < 200 && p.state != PetService.State.IDLE; i++) {
      d.run(16);
      if (!seen.contains(p.state)) seen.add(p.state);
      bounced |= p.state == PetService.State.FALL && p.vy < 0 && p.squash > 0;
    }
    assertEquals(List.of(PetService.State.FALL, PetService.State.LAND, PetService.State.IDLE), seen);
    assertTrue(bounced);
    assertEquals(ground(), p.y, 0.5f);
  }

  @Test public void theBubblesStopEndsTheTaskAndPutsHerDown() throws Exception {
    PetService.Pet p = show();
    d.call("agent.begin", "{\"text\":\"Working\",\"id\":\"riko\"}");
    d.call("agent.status", "{\"text\":\"Step 1\"}");
    View bubble = window("Riko: Step 1");
    for (TextView t : texts(bubble)) if (t.getText().toString().contains("Stop")) t.performClick();
    d.run(50);
    assertEquals("stop", PageShadow.events("app", "agent").get(0).getString("type"));
    assertEquals("stop", PageShadow.events("brain", "agent").get(0).getString("type"));
    assertEquals("stop", PageShadow.events("app", "pet").get(0).getString("type"));
    assertNull(d.service(AgentService.class));
    assertNull(window("Riko: Step 1"));
    assertNotEquals(PetService.State.THINK, p.state);
    assertEquals(0, p.lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  private static List<TextView> texts(View v) {
    List<TextView> out = new ArrayList<>();
    if (v instanceof TextView) out.add((TextView) v);
    if (v instanceof android.view.ViewGroup)
      for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
    return out;
  }

  @Test public void putThemAwayStopsTheServiceAndRemovesEveryWindow() throws Exception {
    show();
    d.call("pet.say", "{\"text\":\"Hi\"}");
    shadowOf(d.app.getSystemService(NotificationManager.class)).getNotification(9).actions[0].actionIntent.send();
    d.run(50);
    assertNull(d.service(PetService.class));
    for (View v : Device.views()) assertFalse(Device.describe(v), Device.overlay(v));
  }

  @Test public void aTaskBringsInAPetWhoLeavesAMinuteAfterUnlessTouched() throws Exception {
    d.call("agent.begin", "{\"text\":\"Working\",\"id\":\"riko\"}");
    d.waitFor(() -> pet() != null && "type".equals(pet().an));
    PetService.Pet p = pet();
    assertNotNull(p);
    assertTrue((p.lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    assertEquals("type", p.an);
    assertNull(d.bridge(true));
    d.call("agent.end", "{\"summary\":\"Done\"}");
    d.run(59_000);
    assertNotNull(pet());
    d.run(1_100);
    assertNull(pet());
    assertNull(d.service(PetService.class));

    d.call("agent.begin", "{\"text\":\"Working\",\"id\":\"riko\"}");
    d.waitFor(() -> pet() != null && "type".equals(pet().an));
    d.call("agent.end", "{\"summary\":\"Done\"}");
    touch(pet(), MotionEvent.ACTION_DOWN, pet().x, pet().y - 20);
    touch(pet(), MotionEvent.ACTION_UP, pet().x, pet().y - 20);
    d.run(61_000);
    assertNotNull(pet());
  }

  @Test public void aStyleRebuildsHerSpritesOnceAndResizesHerWindow() throws Exception {
    PetService.Pet p = show();
    PetService s = d.service(PetService.class);
    int gen = ReflectionHelpers.getField(s, "gen"), width = p.lp.width;
    d.call("pet.style", "{\"style\":{\"size\":1.5,\"hue\":90,\"style\":\"outline\",\"alpha\":0.5}}");
    assertTrue(d.waitFor(() -> p.lp.width > width));
    d.run(1000);
    assertEquals(gen + 1, (int) ReflectionHelpers.getField(s, "gen"));
    assertEquals(0.5f, p.view.getAlpha(), 0f);
  }
}
