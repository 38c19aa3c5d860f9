package com.callalia.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the pet sprites over the phone. One small transparent overlay window
 * PER PET, so the empty screen around each girl never steals taps.
 *
 * Each window only GROWS to cover the sprite's live extent (pose changes,
 * hearts, squash) and shrinks back only after ~1.2s of calm.
 */
public final class PetService extends Service {
    static final String CHANNEL = "riko_pet";
    static final String PUT_AWAY = "riko.pet.away";
    // Frame size in dp at size 1; each pack scales by framePx / its own frame size.
    private static final float FRAME_DP = 165;

    static volatile PetService me;
    /** Set once the app's own page reports ready. */
    static volatile boolean jsReady;

    private final Handler h = new Handler(Looper.getMainLooper());
    private WindowManager wm;

    // --- task hand-off state ---
    private boolean away, task, destroyed;
    private String taskId = "", tempId = "", talker = "";
    // Temporary pets waiting out their minute before they leave.
    private final java.util.Set<String> leaving = new java.util.HashSet<>();
    private int edge;                   // sprite border, in px

    private float dp;
    private int ground, sw;             // walkable floor + screen width, px
    private float framePx;              // frame size in display px (derived from size)

    // --- look/feel style, set by applyStyle ---
    private float size = 1f, speed = 1f, lively = .5f, look = .5f, alpha = 1f;
    private String style = "normal", chatTheme = "light";
    private ColorMatrixColorFilter tint;  // hue/sat/bright baked into one filter
    private boolean shadow = true;

    private final java.util.Map<String, Pet> pets = new java.util.LinkedHashMap<>();
    private final java.util.Random rnd = new java.util.Random();

    /** Everything derived from a sprite pack. Built OFF the main thread; a girl
     *  keeps her old sprites until the new ones are ready. */
    static final class Girl {
        final java.util.Map<String, Anim> anims = new java.util.concurrent.ConcurrentHashMap<>();
        final java.util.Set<String> names = new java.util.HashSet<>();
        float scale;    // display px per sprite px
        int edge, size = 768;   // border px + frame px (768 until meta is read)
        float bodyL, bodyR, bodyT, bodyB;   // largest extents over all poses, used by need()
        int[] feet = {384, 744};
        String sig = "";
        volatile boolean dead;      // set by free/remove/onDestroy: workers stop decoding
    }
    private final java.util.Map<String, Girl> girls = new java.util.HashMap<>();
    private final java.util.Map<String, Girl> coming = new java.util.HashMap<>();
    private final java.util.concurrent.ExecutorService loader =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    private int gen;
    // A style change: rebuild every pack off the UI thread; old sprites keep
    // showing until each new pack is ready.
    private final Runnable rebuild = () -> {
        // Each rebuild takes a new generation number; a result that lands after a later rebuild
        // has started no longer matches gen and is thrown away.
        final int g = ++gen;
        for (final String id : new java.util.ArrayList<>(pets.keySet())) {
            loader.execute(() -> {
                final Girl built = build(id, new Girl(), null);
                h.post(() -> {
                    // Dropped results are freed: the service is gone, a newer rebuild superseded
                    // this one, or the pet was removed while the pack decoded.
                    if (destroyed || g != gen || !pets.containsKey(id)) { free(built); return; }
                    // put() returns the replaced Girl, so the old sprites are freed only after the
                    // new ones are in the map and onDraw never finds none.
                    free(girls.put(id, built));          // old sprites only leave after the new ones exist
                    Pet p = pets.get(id);
                    if (p != null) { p.place(); p.view.invalidate(); }
                });
            });
        }
    };

    private long last;
    private boolean vsync;              // frame callback pending (animating)

    // Slow heartbeat while nothing animates.
    private final Runnable tick = this::step;
    // One Choreographer callback per frame while something animates.
    private final Choreographer.FrameCallback frame = frameTimeNanos -> step();

    private final Runnable pencilOff = this::hidePencil;
    /** The open chat overlay; closeChat tears it down. */
    private View chatView;
    private Pet chatPet;
    private android.widget.ScrollView chatScroll;
    private android.widget.LinearLayout chatList;

    /**
     * One pose: frames, its box in pack pixels, playback rate, whether it loops or is a single
     * still frame, an optional blink frame, and the hand point the tap pose aims with.
     */
    static final class Anim {
        Bitmap[] frames;
        android.graphics.Rect box;
        float fps; boolean loop, still; int blink = -1, hx, hy;
    }

    /**
     * Pet behaviour states, advanced by Pet.update().
     */
    enum State { IDLE, WALK, WAVE, PAT, DRAG, FALL, LAND, HOP, POKE, THINK, CHAT, FEEL }

    /** Applies a style JSON; null or empty means the defaults. */
    static void setStyle(final String json) {
        PetService s = me; if (s == null) return;
        s.h.post(() -> s.applyStyle(json));
    }
    private void applyStyle(String json) {
        try {
            JSONObject j = new JSONObject(json == null || json.isEmpty() ? "{}" : json);
            size = (float) j.optDouble("size", 1);
            speed = (float) j.optDouble("speed", 1);
            lively = (float) j.optDouble("lively", 0.5);
            look = (float) j.optDouble("look", 0.5);
            alpha = (float) j.optDouble("alpha", 1);
            style = j.optString("style", "normal");
            shadow = j.optBoolean("shadow", true);
            chatTheme = j.optString("chat", "light");
            // saturate + hue-rotate + brightness as a single 4x5 color matrix.
            float bright = (float) j.optDouble("bright", 1);
            float sat = (float) j.optDouble("sat", 1);
            float hue = (float) j.optDouble("hue", 0);
            android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
            cm.setSaturation(sat);
            if (hue != 0) cm.postConcat(hueMatrix(hue));
            if (bright != 1f) {
                android.graphics.ColorMatrix bm = new android.graphics.ColorMatrix();
                bm.setScale(bright, bright, bright, 1f);
                cm.postConcat(bm);
            }
            // With no saturation, hue or brightness change the filter is null, so drawing needs no
            // color filter at all.
            tint = (sat == 1f && hue == 0f && bright == 1f)
                    ? null : new ColorMatrixColorFilter(cm);
        } catch (Exception ignored) {}
        measure();
        // The border is 0 only for the normal style with no shadow. Glow takes 14dp and every
        // other case 9dp; at density 2.75 that is 39px or 25px.
        edge = "normal".equals(style) && !shadow ? 0 : px("glow".equals(style) ? 14 : 9);
        boolean sizeChanged = false;
        // sig() bundles frame px, edge and style. Any pack built under a different sig is rebuilt.
        // The 250ms delay merges a burst of style changes into one rebuild.
        for (Girl gg : girls.values()) sizeChanged |= !gg.sig.equals(sig());
        if (sizeChanged) { h.removeCallbacks(rebuild); h.postDelayed(rebuild, 250); }
        // Alpha and window size change at once; the old sprites keep showing until the rebuild
        // swaps them out.
        for (Pet p : pets.values()) { p.view.setAlpha(alpha); p.place(); p.view.invalidate(); }
    }

    /** Hue rotation as a color matrix (luminance-preserving). */
    private static android.graphics.ColorMatrix hueMatrix(float deg) {
        // At 0 degrees cos=1 and sin=0, so every row reduces to the identity. For example, the
        // first entry is 0.213+0.787=1 and the second is 0.715-0.715=0. The 0.213/0.715/0.072
        // weights keep luminance unchanged.
        double a = Math.toRadians(deg), cos = Math.cos(a), sin = Math.sin(a);
        return new android.graphics.ColorMatrix(new float[]{
                (float)(0.213+cos*0.787+sin*-0.213), (float)(0.715+cos*-0.715+sin*-0.715), (float)(0.072+cos*-0.072+sin*0.928), 0, 0,
                (float)(0.213+cos*-0.213+sin*0.143), (float)(0.715+cos*0.285+sin*0.140), (float)(0.072+cos*-0.072+sin*-0.283), 0, 0,
                (float)(0.213+cos*-0.213+sin*-0.787), (float)(0.715+cos*-0.715+sin*0.715), (float)(0.072+cos*0.928+sin*0.072), 0, 0,
                0, 0, 0, 1, 0 });
    }

    static boolean allowed(Context c) { return Settings.canDrawOverlays(c); }

    static void show(Context c, JSONArray ids, String talk, JSONObject style) {
        Intent i = new Intent(c, PetService.class)
                .putExtra("ids", ids == null ? "[]" : ids.toString())
                .putExtra("talk", talk == null ? "" : talk);
        if (style != null) i.putExtra("style", style.toString());
        c.startForegroundService(i);
    }
    static void stop(Context c) { c.stopService(new Intent(c, PetService.class)); }

    /** on = hidden from the screen (except while a task runs). */
    static void setAway(final boolean on) {
        PetService s = me; if (s == null) return;
        s.h.post(() -> {
            s.away = on;
            if (on) { s.closeChat(); s.hidePencil(); }
            if (s.bub != null) s.bub.setVisibility(on && !s.task ? View.GONE : View.VISIBLE);
            for (Pet p : s.pets.values()) p.view.setVisibility(on && !s.task ? View.GONE : View.VISIBLE);
        });
    }

    /** Picture in picture: fade the pets, chat and bubble out, and back in
     *  when it closes — without touching `away`. */
    static void hideForPicture(final boolean on) {
        PetService s = me; if (s == null) return;
        s.h.post(() -> {
            for (Pet p : s.pets.values()) p.view.setAlpha(on ? 0f : s.alpha);
            if (s.chatView != null) s.chatView.setAlpha(on ? 0f : 1f);
            if (s.bub != null) s.bub.setAlpha(on ? 0f : 1f);
        });
    }

    /** Her reply line. */
    static void say(final String line, final boolean finished) {
        PetService s = me; if (s == null) return;
        s.h.post(() -> s.herLine(line, finished));
    }

    // ---------- lifecycle + overlay management ----------

    @Override public void onCreate() {
        super.onCreate();
        me = this;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        measure();
        last = System.nanoTime();
        h.post(tick);
    }

    /** Display metrics. The floor = real height minus the nav bar. */
    private void measure() {
        android.util.DisplayMetrics m = new android.util.DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        dp = m.density;
        sw = m.widthPixels;
        // Nav bar height comes from the platform dimension; if the identifier is missing, nav
        // stays 0 and the floor is the full height. For example, 2400 - 126 gives ground 2274.
        int nav = 0, res = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (res > 0) nav = getResources().getDimensionPixelSize(res);
        ground = m.heightPixels - nav;
        // Frame size in display px. At density 2.75 and size 1 that is 165 * 2.75 = 453.75px; a
        // 768px pack then scales by about 0.591.
        framePx = FRAME_DP * dp * size;
    }

    /** A rotation moves the floor and the screen's edges: measure again, and each pet keeps
     *  her place in proportion (standing on the old floor, she stands on the new one). */
    @Override public void onConfigurationChanged(android.content.res.Configuration c) {
        super.onConfigurationChanged(c);
        float w = sw, g = ground;
        measure();
        for (Pet p : pets.values()) { p.x *= sw / w; p.targetX *= sw / w; p.y *= ground / g; p.place(); }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's "Put them away" action arrives here and stops the service without
        // promoting it.
        if (intent != null && PUT_AWAY.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        Notification n = note();
        // A foreground start must call startForeground soon after the service starts. From API 34
        // a service type must also be given, here special use.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(9, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(9, n);

        if (intent != null && intent.hasExtra("talk")) talker = intent.getStringExtra("talk");
        if (intent != null && intent.hasExtra("style")) applyStyle(intent.getStringExtra("style"));
        // A task-only start doesn't load the brain page.
        if (intent != null && intent.hasExtra("ids") && !intent.getBooleanExtra("taskOnly", false))
            h.post(this::startBrain);
        if (intent != null && intent.hasExtra("ids")) {
            try {
                JSONArray ids = new JSONArray(intent.getStringExtra("ids"));
                java.util.ArrayList<String> want = new java.util.ArrayList<>();
                for (int i = 0; i < ids.length(); i++) want.add(ids.getString(i));
                // The pet working a running task stays even when the new list leaves her out.
                if (task && !taskId.isEmpty() && !want.contains(taskId)) want.add(taskId);
                // Iterate over a copy, because remove() changes pets.
                for (String id : new java.util.ArrayList<>(pets.keySet())) {
                    if (!want.contains(id)) remove(id);
                }
                for (String id : want) if (!pets.containsKey(id)) add(id);
                // Outside a task, no pet counts as temporary any more.
                if (!task) tempId = "";
                // Nothing to show and nothing loading: stop.
                if (pets.isEmpty() && coming.isEmpty()) stopSelf();
            } catch (Exception ignored) {}
        }
        return START_NOT_STICKY;
    }

    private Notification note() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Pets on your screen", NotificationManager.IMPORTANCE_MIN));
        Notification.Builder b = new Notification.Builder(this, CHANNEL);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        PendingIntent away = PendingIntent.getService(this, 2,
                new Intent(this, PetService.class).setAction(PUT_AWAY),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.setSmallIcon(getApplicationInfo().icon)
         .setContentTitle("They're on your screen")
         .setContentText("Tap a girl to pat her, hold to pick her up")
         .addAction(new Notification.Action.Builder(null, "Put them away", away).build())
         .setOngoing(true);
        return b.build();
    }

    @Override public void onDestroy() {
        // Set first, so any callback already posted to the main thread sees it and frees what it
        // built rather than attaching it.
        destroyed = true;
        stopBrain();
        // Mark in-flight loads dead before clearing the map, so workers stop decoding at the next
        // pose.
        for (Girl g : coming.values()) g.dead = true;   // stop workers mid-decode
        coming.clear();
        h.removeCallbacksAndMessages(null);
        Choreographer.getInstance().removeFrameCallback(frame);
        loader.shutdownNow();
        hideBubble();
        for (String id : new java.util.ArrayList<>(pets.keySet())) remove(id);
        for (Girl g : girls.values()) free(g);
        girls.clear();
        // Cleared only if no newer instance has taken over the static handle.
        if (me == this) me = null;
        super.onDestroy();
    }

    static void task(Context c, boolean begin, String id) {
        PetService s = me;
        if (s == null) {
            // Not running: start the service just for this task, when allowed
            // and an id is given.
            if (begin && allowed(c) && id != null && !id.isEmpty()) {
                Intent i = new Intent(c, PetService.class)
                        .putExtra("ids", new JSONArray().put(id).toString())
                        .putExtra("taskOnly", true);  // don't spawn the brain page just for the hand-off
                // The service is not running yet, so it starts with only this task's pet and no
                // brain page.
                try { c.startForegroundService(i); } catch (Exception e) { return; }
                // Give the new service a moment to start before beginning.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    PetService t = me;
                    if (t != null) { t.tempId = id; t.begin(id); }
                }, 400);
            }
            return;
        }
        s.h.post(() -> { if (begin) s.begin(id); else s.end(); });
    }

    /** The task finished: end it, then the worker shows the given feeling. */
    static void taskEnd(Context c, final String line) {
        final PetService s = me; if (s == null) return;
        s.h.post(() -> {
            // Taken before end(), which drops her into FALL. feel() then parks the feeling in
            // `later`, and it plays once she lands.
            Pet p = s.worker();
            s.end();
            if (p != null && line != null && !line.isEmpty()) p.feel(line);
        });
    }

    private void begin(String id) {
        task = true;
        taskId = id == null ? "" : id;
        // A temporary pet still waiting to leave is claimed for the new task; taking her out of
        // leaving cancels her pending removal.
        if (leaving.remove(taskId)) tempId = taskId;
        closeChat();
        hidePencil();
        if (bub != null) bub.setVisibility(View.GONE);
        // The task's own pet joins as a temporary one.
        if (!taskId.isEmpty() && !pets.containsKey(taskId) && sheetExists(taskId)) { add(taskId); tempId = taskId; }
        for (Pet p : pets.values()) {
            p.held = false;
            // Touches stop mid-task, so a pet being dragged is let go and falls.
            if (p.state == State.DRAG) p.fall(0);
            p.touchable(false);
            p.view.setVisibility(View.VISIBLE);
        }
        Pet w = pets.get(taskId);
        // While the task's own pack is still loading, no other pet is picked as the worker.
        if (w == null && !coming.containsKey(taskId)) w = worker();
        if (w != null) w.think();
    }

    private void end() {
        task = false;
        hideBubble();
        // Girls still in a task pose drop back down.
        for (Pet p : pets.values()) {
            p.touchable(true);
            if (p.state == State.THINK || p.state == State.POKE || p.state == State.HOP || p.state == State.CHAT) p.fall(0);
        }
        if (!tempId.isEmpty()) {
            final String t = tempId;
            tempId = "";
            leaving.add(t);
            // A temporary pet leaves after a minute, unless a new task claimed her or a touch
            // kept her; while another task runs she waits another minute.
            h.postDelayed(new Runnable() { @Override public void run() {
                if (!leaving.contains(t)) return;
                if (task) { h.postDelayed(this, 60000); return; }
                leaving.remove(t); remove(t);
                if (pets.isEmpty() && coming.isEmpty()) stopSelf();
            } }, 60000);
        }
        for (Pet p : pets.values()) p.view.setVisibility(away ? View.GONE : View.VISIBLE);
    }

    /** The pet that works the task: the task's own if shown, else the first one. */
    private Pet worker() {
        Pet p = pets.get(taskId);
        // pets is a LinkedHashMap, so this is the pet added first.
        if (p == null && !pets.isEmpty()) p = pets.values().iterator().next();
        return p;
    }

    /** Plays a feeling on the given pet, or on the chatting/working one. */
    static void feel(final String feeling, final String id) {
        PetService s = me; if (s == null) return;
        s.h.post(() -> {
            Pet p;
            if (id != null && !id.isEmpty()) p = s.pets.get(id);
            else {
                p = s.chatPet;
                if (p == null) p = s.worker();
            }
            if (p != null) p.feel(feeling);
        });
    }

    /** Clears the chat history, on her brain page and here. */
    static void forget() {
        PetService s = me;
        if (s != null && s.brainBridge != null) s.brainBridge.emit("pet", "{\"type\":\"forget\"}");
        if (s == null) return;
        s.h.post(() -> {
            s.said.clear();
            s.herBubble = null;
            if (s.chatList != null) {
                s.chatList.removeAllViews();
                // The welcome line is shown only if the chat is open now; openChat adds it anyway
                // when said is empty.
                s.bubble("her", "Hi! What's up? 💬");
            }
            for (Pet p : s.pets.values()) p.pats = 0;
        });
    }

    /** The worker goes back to her thinking pose. */
    static void think() {
        PetService s = me; if (s == null) return;
        s.h.post(() -> { Pet p = s.worker(); if (p != null) p.think(); });
    }

    /** Coordinates are raw display pixels. The worker hops over so her hand
     *  lands on (x,y), then `done` runs; without an overlay it runs at once. */
    static void reach(int x, int y, final Runnable done) {
        final PetService s = me;
        // Without a service, done runs right away on the caller's thread.
        if (s == null) { done.run(); return; }
        s.h.post(() -> s.reachSoon(x, y, done, 0));
    }
    private void reachSoon(final int x, final int y, final Runnable done, final int tries) {
        Pet p = worker();
        // Wait while her pack is still loading, or while its tap frames are
        // still decoding.
        if ((p == null && !coming.isEmpty()) || (p != null && hasAnim(p.id, "tap") && anim(p.id, "tap") == null)) {
            if (tries < 12) {   // ~1.5s
                h.postDelayed(() -> reachSoon(x, y, done, tries + 1), 125);
                return;
            }
        }
        if (p == null) done.run(); else p.reach(x, y, done);
    }

    /** A line during the task, shown in the worker's bubble. */
    static void taskLine(final String line) {
        final PetService s = me; if (s == null || line == null || line.isEmpty()) return;
        s.h.post(() -> {
            // Lines that arrive after the task ended are dropped.
            if (!s.task) return;
            Pet p = s.worker();
            if (p != null) s.showBubble(p, "", line);
        });
    }

    private boolean hasAnim(String id, String n) {
        Girl g = girls.get(id);
        return g != null && g.names.contains(n);
    }
    private Anim anim(String id, String n) {
        Girl g = girls.get(id);
        return g == null ? null : g.anims.get(n);
    }
    /**
     * With no pack loaded, this falls back to the default 768px frame.
     */
    float scaleOf(String id) { Girl g = girls.get(id); return g != null ? g.scale : framePx / 768f; }
    int[] feetOf(String id) { Girl g = girls.get(id); return g == null ? null : g.feet; }

    /**
     * For example "454/25/outline": rounded frame px, border px and style name.
     */
    private String sig() { return Math.round(framePx) + "/" + edge + "/" + style; }

    private JSONObject readMeta(String id) throws Exception {
        try (java.io.InputStream in = getAssets().open("www/pet/" + id + "/pet.json")) {
            byte[] b = new byte[in.available()];
            // Reads until the buffer is full or the stream ends.
            for (int rd = 0; rd < b.length; ) {   // one read() may return short
                int n = in.read(b, rd, b.length - rd);
                if (n < 0) break;
                rd += n;
            }
            return new JSONObject(new String(b, "UTF-8"));
        }
    }
    private boolean sheetExists(String id) {
        try { getAssets().open("www/pet/" + id + "/pet.json").close(); return true; }
        catch (Exception e) { return false; }
    }

    /** Decodes and prebakes one whole pack into a Girl — never touches pets/girls or
     *  any View, so it is safe on a worker thread. The caller (main) swaps it in.
     *  onIdle runs as soon as 'idle' has decoded, so a spawn can show her while the
     *  rest of the pack finishes. */
    private Girl build(String id, Girl out, Runnable onIdle) {
        try {
            JSONObject m = readMeta(id);
            JSONArray fr = m.getJSONArray("feet");
            out.feet = new int[]{fr.getInt(0), fr.getInt(1)};
            out.size = m.optInt("size", 768);
            out.scale = framePx / out.size;
            out.edge = edge;
            out.sig = sig();
            // Largest extents over all pose boxes, so the window doesn't have
            // to follow every pose change.
            JSONObject anims = m.getJSONObject("anims");
            float maxL = 0, maxT = 0, maxB = 0;
            java.util.Iterator<String> sit = anims.keys();
            while (sit.hasNext()) {
                JSONArray b = anims.getJSONObject(sit.next()).getJSONArray("box");
                // The horizontal extent is the larger of the two sides, because facing left
                // mirrors the sprite. With feet x 384 and box 200..600 it is max(184, 216) = 216.
                maxL = Math.max(maxL, Math.max(out.feet[0] - b.getInt(0), b.getInt(2) - out.feet[0]));
                maxT = Math.max(maxT, out.feet[1] - b.getInt(1));
                maxB = Math.max(maxB, b.getInt(3) - out.feet[1]);
            }
            out.bodyL = out.bodyR = maxL * out.scale + out.edge;
            // 2% extra headroom above the tallest pose, matching need().
            out.bodyT = maxT * out.scale * 1.02f + out.edge;
            out.bodyB = Math.max(0, maxB * out.scale) + out.edge + dp * 2;
            // idle first (the spawn renders off it), then the common poses,
            // then the rest of the pack.
            java.util.ArrayList<String> order = new java.util.ArrayList<>(java.util.Arrays.asList(
                    "idle", "type", "tap", "front", "lifted", "walk", "talk", "wavef"));
            java.util.Iterator<String> keys = anims.keys();
            // Every pose name goes into names before any pose decodes, so hasAnim() can be true
            // while anim() is still null for a pose not yet decoded.
            while (keys.hasNext()) { String n = keys.next(); out.names.add(n); if (!order.contains(n)) order.add(n); }
            for (String name : order) {
                // Checked before every pose, so a dead pack stops within one decode.
                if (out.dead) break;   // superseded/teardown: stop now
                if (!anims.has(name)) continue;
                Anim a = decode(id, name, anims.getJSONObject(name), out);
                if (a != null) out.anims.put(name, a);
                // onIdle runs even when idle failed to decode; the caller checks anims.get("idle")
                // for null and gives up on her.
                if ("idle".equals(name) && onIdle != null) { onIdle.run(); onIdle = null; }
            }
        } catch (Exception e) { android.util.Log.w("RikoPet", "pack " + id, e); }
        // A pack with no idle entry, or whose meta failed to read, still reports, so the caller
        // drops her from coming.
        if (onIdle != null) onIdle.run();
        // Marked dead during the build, so nothing here may stay alive.
        if (out.dead) free(out);
        return out;
    }

    private Anim decode(String id, String name, JSONObject a, Girl g) {
        try {
            Anim an = new Anim();
            JSONArray b = a.getJSONArray("box");
            an.box = new android.graphics.Rect(b.getInt(0), b.getInt(1), b.getInt(2), b.getInt(3));
            an.fps = (float) a.optDouble("fps", 6);
            an.loop = a.optBoolean("loop", true);
            an.still = a.optBoolean("still", false);
            an.blink = a.optInt("blink", -1);
            JSONArray h = a.optJSONArray("hand");
            if (h != null) { an.hx = h.getInt(0); an.hy = h.getInt(1); }
            boolean crop = a.optBoolean("crop", false);
            Bitmap strip;
            try (java.io.InputStream in = getAssets().open("www/pet/" + id + "/" + name + ".webp")) {
                strip = BitmapFactory.decodeStream(in);
            }
            int frames = a.getInt("frames");
            an.frames = new Bitmap[frames];
            int srcW = an.box.width(), srcH = an.box.height();
            // At least 1px on each side. A 300x600 box at scale 0.591 becomes 177x355.
            int dw = Math.max(1, Math.round(srcW * g.scale)), dh = Math.max(1, Math.round(srcH * g.scale));
            for (int i = 0; i < frames; i++) {
                Bitmap c = crop
                        ? Bitmap.createBitmap(strip, i * srcW, 0, srcW, srcH)
                        : Bitmap.createBitmap(strip, i * g.size + an.box.left, an.box.top, srcW, srcH);
                if (c.getWidth() != dw || c.getHeight() != dh) {
                    Bitmap half = scaleDown(c, dw, dh);
                    // scaleDown always returns a new bitmap, so the crop can be recycled.
                    if (half != c) c.recycle();
                    c = half;
                }
                // Order matters: scale first, then bake the style border with a software Canvas,
                // and only then copy to a hardware bitmap. Hardware bitmaps cannot be drawn into,
                // so baking after gpu() would fail.
                an.frames[i] = gpu(bake(c, g.edge));
            }
            strip.recycle();
            return an;
        } catch (Throwable t) {
            android.util.Log.w("RikoPet", "pose " + id + "/" + name, t); return null;
        }
    }

    /** Pre-bakes the style into the sprite once, so per-frame drawing is a plain
     *  blit. Adds `pad` px of border for the outline/glow to live in. */
    private Bitmap bake(Bitmap c, int pad) {
        // Returns the input unchanged; the caller must not assume a copy.
        if (pad == 0 && !"pixel".equals(style)) return c;   // normal style: no border, no prep
        int w = c.getWidth(), h = c.getHeight();
        // PIXEL: shrink, then scale back up without filtering.
        if ("pixel".equals(style)) {
            // A quarter of the size but at least 8px, then back up with no filtering. For example
            // 177x355 goes to 44x88 and back to 177x355 in blocks.
            Bitmap small = Bitmap.createScaledBitmap(c, Math.max(8, w / 4), Math.max(8, h / 4), true);
            Bitmap blocky = Bitmap.createScaledBitmap(small, w, h, false);  // NEAREST = pixel blocks
            small.recycle();
            c.recycle();
            c = blocky;
            // Pixel style with no border needs no padded canvas.
            if (pad == 0) return c;
        }
        // pad px on every side: a 177px frame with a 25px border becomes 227px wide.
        Bitmap out = Bitmap.createBitmap(w + pad * 2, h + pad * 2, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        if ("outline".equals(style) || "glow".equals(style)) {
            Bitmap mask = c.extractAlpha();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            if ("outline".equals(style)) {                        // sticker: 8 white offsets
                p.setColor(Color.WHITE);
                // Eight copies of the alpha mask at 45-degree steps, at least 2px out, form the
                // white sticker rim.
                float r = Math.max(2, 2.2f * dp);
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4;
                    cv.drawBitmap(mask, pad + (float) Math.cos(ang) * r, pad + (float) Math.sin(ang) * r, p);
                }
            } else {
                // one blurred halo
                p.setColor(Color.argb(200, 255, 130, 190));
                // A 9dp blur; the 14dp glow border leaves room for it.
                p.setMaskFilter(new BlurMaskFilter(9 * dp, BlurMaskFilter.Blur.NORMAL));
                cv.drawBitmap(mask, pad, pad, p);
            }
            mask.recycle();
        }
        // The sprite is drawn last so it sits on top of the rim or halo.
        cv.drawBitmap(c, pad, pad, null);
        c.recycle();
        return out;
    }

    /** Copies to a HARDWARE bitmap; keeps the software bitmap if that fails. */
    private static Bitmap gpu(Bitmap cpu) {
        Bitmap hw = cpu.copy(Bitmap.Config.HARDWARE, false);
        // copy() can return null.
        if (hw == null) return cpu;   // no hardware bitmap: keep the software one
        cpu.recycle();
        return hw;
    }

    private static void free(Girl g) {
        if (g == null) return;
        g.dead = true;          // the worker may still be mid-decode: it stops
        // Frames are only dropped from the map, not recycled, so a frame a view is drawing right
        // now stays valid.
        g.anims.clear();
    }

    private static Bitmap scaleDown(Bitmap c, int dw, int dh) {
        Bitmap t = c;
        // Halve while both sides are more than 4x the target, then go through 2x, then to the
        // target. 1200x2400 to 177x355 goes 600x1200, 354x710, 177x355. Each step filters, so thin
        // lines keep their detail.
        while (t.getWidth() > dw * 4 && t.getHeight() > dh * 4) {
            Bitmap h = Bitmap.createScaledBitmap(t, t.getWidth() / 2, t.getHeight() / 2, true);
            if (t != c) t.recycle();
            t = h;
        }
        Bitmap h = Bitmap.createScaledBitmap(t, dw * 2, dh * 2, true);
        if (t != c && t != h) t.recycle();
        Bitmap out = Bitmap.createScaledBitmap(h, dw, dh, true);
        if (h != out) h.recycle();
        return out;
    }

    private void add(String id) {
        // One pet and one load per id; an id with no pack file is ignored.
        if (destroyed || pets.containsKey(id) || coming.containsKey(id) || !sheetExists(id)) return;
        // Decode the pack OFF the main thread.
        final Girl pack = new Girl();
        // Registered in coming before the worker starts, so remove() and onDestroy can find this
        // Girl and mark it dead while it is still decoding.
        coming.put(id, pack);
        loader.execute(() -> build(id, pack, () -> h.post(() -> {
            // Runs as soon as 'idle' is baked, while the other poses decode.
            if (destroyed || coming.get(id) != pack || pack.dead || pets.containsKey(id)) {
                if (coming.get(id) == pack) coming.remove(id);
                free(pack);
                return;
            }
            // No standing pose: nothing to render her with.
            if (pack.anims.get("idle") == null) {
                coming.remove(id);
                android.util.Log.w("RikoPet", "no standing pose for " + id);
                if (pets.isEmpty() && coming.isEmpty()) stopSelf();
                return;
            }
            coming.remove(id);
            free(girls.put(id, pack));
            Pet p = new Pet(id);
            p.view.setAlpha(alpha);
            pets.put(id, p);
            try { wm.addView(p.view, p.lp); }
            catch (Exception e) { pets.remove(id); free(girls.remove(id)); return; }   // roll back everywhere
            p.view.setVisibility(away && !task ? View.GONE : View.VISIBLE);
            // Mid-task she can't be touched; the task's own pet starts thinking.
            if (task) { p.touchable(false); if (id.equals(taskId)) p.think(); else p.wave(); }
            else p.wave();
            // The style changed while she was loading: rebuild.
            if (!pack.sig.equals(sig())) { h.removeCallbacks(rebuild); h.postDelayed(rebuild, 250); }
        })));
    }

    private void remove(String id) {
        if (chatPet != null && chatPet.id.equals(id)) closeChat();
        if (id.equals(talker)) hidePencil();
        // A load in flight is removed from coming and marked dead; its callback sees this and
        // frees the pack.
        Girl building = coming.remove(id);       // cancel a load in flight
        if (building != null) building.dead = true;   // and stop its worker mid-decode
        Pet p = pets.remove(id);
        if (p != null) { try { wm.removeView(p.view); } catch (Exception ignored) {} }
        free(girls.remove(id));
    }

    private void step() {
        long now = System.nanoTime();
        // At most 50ms per step. After a 2s stall a falling girl moves only 50ms worth instead of
        // jumping.
        float dt = Math.min(0.05f, (now - last) / 1e9f);   // clamp: no teleport after a stall
        last = now;
        boolean animating = false;
        // Copy, so pets can change while we iterate.
        for (Pet p : new java.util.ArrayList<>(pets.values())) {
            p.update(dt);
            animating |= p.busy();
            // At most ONE layout call per pet per frame, and only if changed.
            p.apply();
        }
        // The bubble closes when its time is up.
        if (bub != null && System.currentTimeMillis() > bubUntil) hideBubble();
        animating |= chatView != null;
        // Animating → ride the display's vsync. Idle → a slow heartbeat.
        if ((vsync = animating)) Choreographer.getInstance().postFrameCallback(frame);
        else h.postDelayed(tick, 66);
    }

    /** Something just started moving: switch from the heartbeat to vsync. */
    void kick() {
        // Exactly one driver at a time: removing the heartbeat keeps step() from running twice for
        // one frame.
        if (vsync) return;
        h.removeCallbacks(tick);
        vsync = true;
        Choreographer.getInstance().postFrameCallback(frame);
    }

    // ---------- bubble, pencil and chat ----------

    private int px(float d) { return Math.round(d * dp); }

    private android.graphics.drawable.GradientDrawable round(int color, float r) {
        android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
        g.setColor(color); g.setCornerRadius(r * dp); return g;
    }

    private WindowManager.LayoutParams overlay(int w, int h, boolean focusable) {
        // The chat window takes focus for typing but lets touches outside it through. The others
        // never take focus, so the keyboard stays with the app behind.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, h, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                (focusable ? WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START; return lp;
    }

    private View bub;
    private android.widget.TextView bubYou, bubHer;
    private Pet bubPet;
    private long bubUntil;                       // epoch ms
    private WindowManager.LayoutParams bubLp;

    // The pencil: tapping it opens the chat.
    private android.widget.TextView pencil;
    private WindowManager.LayoutParams pencilLp;

    private void showPencil(final Pet p) {
        hidePencil();
        pencil = new android.widget.TextView(this);
        pencil.setText("✏️");
        pencil.setTextSize(20);
        pencil.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable dot = new android.graphics.drawable.GradientDrawable();
        dot.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        dot.setColor(Color.WHITE); dot.setStroke(px(2f), Color.rgb(255, 150, 185));
        pencil.setBackground(dot);
        pencil.setElevation(px(4f));

        pencilLp = overlay(px(46), px(46), false);
        // On her right flank.
        pencilLp.x = Math.min(sw - px(50), Math.round(p.bodyRight()) - px(8));
        // 38% down her body, centered (23dp is half the dot).
        pencilLp.y = Math.round(p.headY() + p.bodyH() * 0.38f) - px(23);
        pencil.setOnClickListener(v -> { hidePencil(); openChat(p); });
        try { wm.addView(pencil, pencilLp); } catch (Exception e) { pencil = null; return; }
        // The pencil removes itself after 4.5s if not tapped; hidePencil() cancels this timer.
        h.postDelayed(pencilOff, 4500);              // not tapped: it goes away
    }

    private void hidePencil() {
        h.removeCallbacks(pencilOff);
        if (pencil != null) { try { wm.removeView(pencil); } catch (Exception ignored) {} pencil = null; }
    }

    /** The id with a capital first letter (the chat header). */
    private String nameOf(String id) {
        // Empty ids give an empty header, not an exception.
        return id.isEmpty() ? "" : Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }

    private final java.util.ArrayList<String[]> said = new java.util.ArrayList<>();   // [me|her, text]
    private android.widget.TextView herBubble;              // her latest line in the open chat

    /** One bubble in the chat list. */
    private void bubble(String who, String text) {
        android.widget.TextView t = new android.widget.TextView(this);
        t.setText(text);
        t.setTextSize(15);
        t.setPadding(px(11), px(7), px(11), px(7));
        boolean mine = "me".equals(who);
        boolean dark = "dark".equals(chatTheme);
        t.setTextColor(dark ? Color.rgb(240, 236, 248) : Color.rgb(40, 40, 52));
        t.setBackground(round(dark
                ? (mine ? Color.rgb(46, 70, 110) : Color.rgb(96, 46, 78))
                : (mine ? Color.rgb(210, 232, 255) : Color.rgb(255, 228, 238)), 14));
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = mine ? Gravity.END : Gravity.START;
        lp.topMargin = px(5);
        if (mine) lp.leftMargin = px(36); else lp.rightMargin = px(36);
        chatList.addView(t, lp);
        // Remembered so herLine() can rewrite her latest line in place.
        if (!mine) herBubble = t;
        // Posted, so the scroll happens after the new bubble is laid out.
        chatScroll.post(() -> chatScroll.fullScroll(android.widget.ScrollView.FOCUS_DOWN));
    }

    /** The pencil was tapped: open the chat card and hop her to its corner. */
    private void openChat(final Pet p) {
        // One chat at a time, and never during a task.
        if (chatView != null || task) return;
        chatPet = p;
        android.widget.LinearLayout card = new android.widget.LinearLayout(this);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        card.setPadding(px(12), px(10), px(12), px(10));
        boolean dark = "dark".equals(chatTheme);
        card.setBackground(round(dark ? Color.argb(244, 30, 28, 40) : Color.argb(246, 255, 255, 255), 20));
        card.setElevation(px(10));
        // Header: her name + close.
        android.widget.LinearLayout head = new android.widget.LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.TextView who = new android.widget.TextView(this);
        who.setText(nameOf(p.id));
        who.setTextSize(16);
        who.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        who.setTextColor(dark ? Color.rgb(240, 232, 248) : Color.rgb(60, 45, 70));
        android.widget.TextView close = new android.widget.TextView(this);
        close.setText("✕");
        close.setTextSize(18);
        close.setPadding(px(10), px(2), px(4), px(2));
        close.setTextColor(Color.rgb(120, 110, 130));
        close.setOnClickListener(v -> closeChat());
        head.addView(who, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(close);
        chatScroll = new android.widget.ScrollView(this);       // no highlight
        chatScroll.setFocusable(false);
        chatScroll.setDefaultFocusHighlightEnabled(false);
        card.setDefaultFocusHighlightEnabled(false);
        chatList = new android.widget.LinearLayout(this);
        chatList.setOrientation(android.widget.LinearLayout.VERTICAL);
        chatScroll.addView(chatList);
        // Input row.
        android.widget.LinearLayout input = new android.widget.LinearLayout(this);
        input.setGravity(Gravity.CENTER_VERTICAL);
        final android.widget.EditText field = new android.widget.EditText(this);
        field.setHint("Say something…");
        field.setTextSize(15);
        field.setSingleLine(true);
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        field.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        field.setBackground(round(dark ? Color.rgb(52, 48, 66) : Color.rgb(244, 242, 248), 16));
        if (dark) { field.setTextColor(Color.WHITE); field.setHintTextColor(Color.rgb(170, 160, 185)); }
        field.setPadding(px(12), px(8), px(12), px(8));
        android.widget.TextView send = new android.widget.TextView(this);
        send.setText("➤");
        send.setTextSize(20);
        send.setTextColor(Color.rgb(255, 120, 165));
        send.setPadding(px(12), px(4), px(4), px(4));
        final Runnable fire = () -> {
            String t = field.getText().toString().trim();
            // Blank or whitespace-only input sends nothing.
            if (t.isEmpty()) return;     // nothing typed
            field.setText("");
            mine(t);
        };
        send.setOnClickListener(v -> fire.run());
        field.setOnEditorActionListener((view, action, event) -> {
            if (action == android.view.inputmethod.EditorInfo.IME_ACTION_SEND) {
                fire.run();
                return true;
            }
            return false;
        });
        input.addView(field, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        input.addView(send);

        card.addView(head);
        card.addView(chatScroll, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        card.addView(input);
        for (String[] m : said) bubble(m[0], m[1]);      // the history so far
        if (said.isEmpty()) bubble("her", "Hi! What's up? 💬");

        // At most 310dp wide, with at least 12dp margin on each side.
        int w = Math.min(px(310), sw - px(24));
        WindowManager.LayoutParams lp = overlay(w, px(270), true);
        lp.x = (sw - w) / 2;
        // 16% down the usable height plus 70dp.
        lp.y = Math.round(ground * 0.16f) + px(70);
        // ADJUST_NOTHING keeps the card where it is when the keyboard opens; ALWAYS_VISIBLE asks
        // for the keyboard with the window.
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        try { wm.addView(card, lp); } catch (Exception e) { return; }
        chatView = card;
        // Focus the field and bring up the keyboard once the window has settled.
        field.setFocusableInTouchMode(true);
        field.requestFocus();
        h.postDelayed(() -> {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && chatView != null) { field.requestFocus(); imm.showSoftInput(field, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT); }
        }, 350);
        h.postDelayed(() -> {       // once more, in case the first try came too early
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null && chatView != null) { field.requestFocus(); imm.showSoftInput(field, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT); }
        }, 900);

        // The hop: an arc from where she stands to the card's corner, then
        // she faces you in the chat pose.
        p.hop0x = p.x; p.hop0y = p.y;
        // She lands 78% across the card, 4dp below its top edge.
        p.hop1x = lp.x + w * 0.78f; p.hop1y = lp.y + px(4);
        p.front = false;
        p.dir = p.hop1x > p.x ? 1 : -1;                     // face the landing spot
        // Runs when the hop ends (see HOP in update()) and switches her into the chat pose.
        p.done = () -> { p.front = true; p.state = State.CHAT; };
        p.state = State.HOP; p.timer = 0;
        p.play("lifted");
        // No touches while she hops and chats.
        p.touchable(false);
    }

    /** The user sent a line: close the chat, show it over her head and pass
     *  it on to be answered. */
    private void mine(String text) {
        said.add(new String[]{"me", text});
        // The "…" entry is what `deaf`, stopEverything() and herLine() look for; her reply
        // overwrites it.
        said.add(new String[]{"her", "…"});       // placeholder until her line arrives
        // Take the pet before closeChat() clears chatPet.
        Pet target = chatPet != null ? chatPet : pets.get(talker);
        closeChat();
        lastYou = text;
        if (target != null) { showBubble(target, text, null); target.feel("think"); }
        toApp(target != null ? target.id : talker, text);
        h.removeCallbacks(deaf);
        // Restarts the 30s timeout; an earlier pending one is cancelled.
        h.postDelayed(deaf, 30000);
    }

    /** The hidden brain page this service runs itself, and whether it is ready. */
    private android.webkit.WebView brain;
    private RikoBridge brainBridge;
    private boolean brainReady;

    /** True while this service runs its own brain page. */
    static boolean ownBrain() { PetService s = me; return s != null && s.brain != null; }

    /** A page's bridge is ready: send what was waiting. */
    static void ready(RikoBridge b, boolean auto) {
        PetService s = me;
        // Only the bridge of her own brain page sets brainReady. Any other ready page counts as
        // the app's page.
        if (s != null && b != null && b == s.brainBridge) {
            s.h.post(() -> { s.brainReady = true; s.flush(); });
            return;
        }
        // An automatic ready signal flushes waiting lines but does not mark the app's page ready.
        if (!auto) jsReady = true;
        if (s != null) s.h.post(s::flush);
    }

    private final java.util.ArrayList<String[]> waiting = new java.util.ArrayList<>();   // lines sent before a page was ready
    private String lastYou = "";
    private final Runnable deaf = () -> {   // no answer after 30s: say so
        if (!said.isEmpty() && "…".equals(said.get(said.size() - 1)[1])) herLine(
                "I couldn't reach my brain… is Riko signed in? Open the app once and try again.", false);
    };

    private void toApp(String id, String text) {
        String json;
        try {
            json = new JSONObject().put("type", "chat").put("id", id).put("text", text).toString();
        } catch (Exception e) { return; }
        // Her own brain answers once its page is up; until then the line waits.
        if (brain != null) {
            // Before her page is ready, the line waits; flush() sends it later.
            if (brainReady) brainBridge.emit("pet", json); else waiting.add(new String[]{id, text});
            return;
        }
        // The static field is read once, so the check and the emit use the same bridge.
        RikoBridge b = AgentService.bridge;   // read once
        if (b != null && jsReady) b.emit("pet", json);
        else {
            // The app's page isn't up: keep the line and open the app quietly.
            waiting.add(new String[]{id, text});
            try {
                // Opens the app quietly; its page's ready() flushes the waiting lines.
                startActivity(new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("quiet", true));
            } catch (Exception ignored) {}
        }
    }

    /** Sends an event to the app's page and, if it is another one, to her
     *  brain page too. */
    static void toPages(String kind, String json) {
        RikoBridge b = AgentService.bridge;
        if (b != null) b.emit(kind, json);
        PetService s = me;
        if (s != null) {
            RikoBridge own = s.brainBridge;
            // Sent again only to a different bridge, so one page never gets the event twice.
            if (own != null && own != b) own.emit(kind, json);
        }
    }

    /** Starts the hidden brain page in a 1px overlay WebView. If that fails,
     *  the app's own page answers instead. */
    private void startBrain() {
        if (brain != null || destroyed) return;
        android.webkit.WebView v = null;
        RikoBridge br = null;
        try {
            File out = new File(getCacheDir(), "voiceout");
            out.mkdirs();
            final AssetServer server = new AssetServer(this, out);
            v = new android.webkit.WebView(this);
            v.setBackgroundColor(Color.TRANSPARENT);
            android.webkit.WebSettings s = v.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            br = new RikoBridge(this, null, v, out);
            v.addJavascriptInterface(br, "RikoNative");
            v.setWebViewClient(new android.webkit.WebViewClient() {
                // The page's render process died: tear the brain down and
                // start it again shortly, instead of crashing the service.
                @Override public boolean onRenderProcessGone(android.webkit.WebView view,
                                                             android.webkit.RenderProcessGoneDetail d) {
                    android.util.Log.w("RikoPet", "her brain page stopped: starting it again");
                    h.post(() -> {
                        stopBrain();
                        // startBrain() returns early if the service was destroyed during the 1.5s
                        // wait.
                        h.postDelayed(() -> startBrain(), 1500);
                    });
                    return true;
                }
                @Override public android.webkit.WebResourceResponse shouldInterceptRequest(
                        android.webkit.WebView v, android.webkit.WebResourceRequest r) {
                    Uri u = r.getUrl();
                    // Only requests for the app-assets host come from the local server. Returning
                    // null lets WebView load anything else itself.
                    if (!"appassets.androidplatform.net".equals(u.getHost())) return null;
                    return server.serve(u, r.getRequestHeaders());
                }
                // The page never navigates away.
                @Override public boolean shouldOverrideUrlLoading(
                        android.webkit.WebView v, android.webkit.WebResourceRequest r) {
                    // Returning true cancels every navigation, so the page stays on its first URL.
                    return true;
                }
            });
            // Not focusable, not touchable: it only runs the page.
            WindowManager.LayoutParams wlp = overlay(1, 1, false);
            // A 1x1 window that takes no touches: it exists only so the WebView runs.
            wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            wm.addView(v, wlp);
            brain = v;
            brainBridge = br;
            // Stays false until ready() is called with this very bridge.
            brainReady = false;
            v.loadUrl("https://appassets.androidplatform.net/assets/www/mini.html");
        } catch (Throwable t) {
            android.util.Log.w("RikoPet", "her own brain could not start: the app's page answers instead", t);
            brain = null;
            brainBridge = null;
            // Release what was built before the failure.
            if (v != null) try { v.destroy(); } catch (Throwable ignored) {}
            if (br != null) try { br.shutdown(); } catch (Throwable ignored) {}
        }
    }
    private void stopBrain() {
        android.webkit.WebView v = brain;
        RikoBridge br = brainBridge;
        brain = null;
        brainBridge = null;
        brainReady = false;
        // If her brain owned the running task, end it and stop watching.
        if (br != null && PhoneAgent.taskOwner == br) {
            PhoneAgent.taskOwner = null;
            try {
                if (AgentService.running)
                    AgentService.end(this, "Stopped: she was put away.");
            } catch (Exception ignored) {}
            RikoAccessibility a = RikoAccessibility.me;
            if (a != null) try { a.watch(false); } catch (Exception ignored) {}
        }
        if (v != null) {
            try { wm.removeView(v); } catch (Exception ignored) {}
            try { v.destroy(); } catch (Exception ignored) {}
        }
        if (br != null) { try { br.shutdown(); } catch (Exception ignored) {} }
    }

    /** Resends the lines that waited for a ready page. */
    private void flush() {
        // Copy and clear first: toApp() may add a line back to waiting if its page is still not
        // ready.
        java.util.ArrayList<String[]> w = new java.util.ArrayList<>(waiting);
        waiting.clear();
        for (String[] m : w) toApp(m[0], m[1]);
    }

    /** The bubble over her head: what you said and her line (or "thinking…"). */
    private void showBubble(Pet p, String you, String her) {
        boolean dark = "dark".equals(chatTheme);
        if (bub == null) {
            android.widget.LinearLayout l = new android.widget.LinearLayout(this);
            l.setOrientation(android.widget.LinearLayout.VERTICAL);
            l.setPadding(px(12), px(8), px(12), px(9));
            l.setBackground(round(dark ? Color.argb(240, 30, 28, 40) : Color.argb(245, 255, 255, 255), 16));
            l.setElevation(px(6));
            bubYou = new android.widget.TextView(this);
            bubYou.setTextSize(12.5f);
            bubYou.setMaxLines(2);
            bubYou.setEllipsize(android.text.TextUtils.TruncateAt.END);
            bubYou.setMaxWidth(px(250));
            bubHer = new android.widget.TextView(this);
            bubHer.setTextSize(14.5f);
            bubHer.setMaxLines(6);
            bubHer.setEllipsize(android.text.TextUtils.TruncateAt.END);
            bubHer.setMaxWidth(px(250));
            bubHer.setPadding(0, px(3), 0, 0);
            l.addView(bubYou, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            l.addView(bubHer, new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The stop button.
            android.widget.TextView stop = new android.widget.TextView(this);
            stop.setText("■  Stop");
            stop.setTextSize(13);
            stop.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            stop.setTextColor(Color.WHITE);
            stop.setGravity(Gravity.CENTER);
            stop.setPadding(px(14), px(5), px(14), px(5));
            stop.setBackground(round(Color.rgb(226, 54, 70), 14));
            stop.setOnClickListener(v -> stopEverything());
            android.widget.LinearLayout.LayoutParams slp = new android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            slp.topMargin = px(7);
            slp.gravity = Gravity.END;
            l.addView(stop, slp);
            l.setOnClickListener(v -> {              // tap the bubble: open her chat
                // Read first, because hideBubble() sets bubPet to null.
                Pet bp = bubPet;                     // hideBubble() clears the field
                hideBubble();
                if (bp != null && !task) openChat(bp);
            });
            // Wrap content on both sides; placeBubble() measures it.
            bubLp = overlay(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, false);
            bub = l;
            try { wm.addView(bub, bubLp); } catch (Exception e) { bub = null; return; }
        }
        bubYou.setTextColor(Color.rgb(dark ? 170 : 120, dark ? 165 : 116, dark ? 190 : 135));
        bubHer.setTextColor(Color.rgb(dark ? 242 : 38, dark ? 238 : 36, dark ? 250 : 50));
        bubPet = p;
        // A null `you` keeps the previous line; an empty one clears it.
        if (you != null) bubYou.setText(you.isEmpty() ? "" : "You: " + you);
        bubYou.setVisibility(bubYou.length() == 0 ? View.GONE : View.VISIBLE);
        bubHer.setText(nameOf(p.id) + ": " + (her == null ? "thinking…" : her));
        // A minute while thinking, else by the line's length.
        bubUntil = System.currentTimeMillis()
                + (her == null ? 60000 : Math.max(7000, Math.min(20000, her.length() * 70L)));
        bub.setVisibility(away && !task ? View.GONE : View.VISIBLE);
        placeBubble();
    }

    /** Above her head, or at her feet when it would leave the top of the screen. */
    private void placeBubble() {
        if (bub == null || bubPet == null) return;
        // Measured against the screen so the wrap size is known before placing it.
        bub.measure(
                View.MeasureSpec.makeMeasureSpec(sw, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(ground, View.MeasureSpec.AT_MOST));
        int bw = bub.getMeasuredWidth(), bh = bub.getMeasuredHeight();
        Pet p = bubPet;
        // Centered on her sprite, kept 8dp inside both screen edges.
        int x = Math.max(px(8), Math.min(sw - bw - px(8), Math.round(p.midX()) - bw / 2));
        int y = Math.round(p.headY()) - bh - px(8);
        // Closer than 30dp to the top, the bubble goes just below her feet.
        if (y < px(30)) y = Math.round(p.y) + px(6);
        if (x != bubLp.x || y != bubLp.y) {
            bubLp.x = x; bubLp.y = y;
            try { wm.updateViewLayout(bub, bubLp); } catch (Exception ignored) {}
        }
    }

    /** The stop button: stops the agent and the pet pages, drops waiting
     *  lines and the "…" placeholder, and puts every busy girl down. */
    private void stopEverything() {
        toPages("agent", "{\"type\":\"stop\"}");
        toPages("pet", "{\"type\":\"stop\"}");
        AgentService.end(this, "");
        waiting.clear();
        h.removeCallbacks(deaf);
        if (!said.isEmpty() && "…".equals(said.get(said.size() - 1)[1])) {
            said.remove(said.size() - 1);
        }
        if (task) end();
        for (Pet p : pets.values()) {
            // Cleared before fall(), so a landing can neither run an old callback nor play a
            // waiting feeling.
            p.done = null;          // a pending hop/poke callback must never fire afterward
            p.held = false;
            p.later = null;
            if (p.state == State.THINK || p.state == State.POKE || p.state == State.HOP || p.state == State.CHAT
                    || p.state == State.FEEL) p.fall(0);
        }
        hideBubble();
    }

    private void hideBubble() {
        if (bub != null) {
            try { wm.removeView(bub); } catch (Exception ignored) {}
            bub = null;
            Pet p = bubPet;
            bubPet = null;
            // If she was in the chat pose, she stands again.
            if (p != null && p.state == State.CHAT) { p.front = true; p.idle(p.rest(2f)); }
        }
    }

    /** Her line: replaces her latest line in the history (or adds one),
     *  updates the open chat, and shows a bubble when no chat is open. */
    private void herLine(String text, boolean finished) {
        if (text == null) return;
        // Her reply replaces the last "her" entry, which is usually the "…" placeholder, so one
        // turn keeps one line.
        if (!said.isEmpty() && "her".equals(said.get(said.size() - 1)[0]))
            said.get(said.size() - 1)[1] = text;
        else said.add(new String[]{"her", text});
        if (chatView != null) {
            if (herBubble != null) herBubble.setText(text); else bubble("her", text);
            chatScroll.post(() -> chatScroll.fullScroll(android.widget.ScrollView.FOCUS_DOWN));
        }
        Pet p = chatPet;
        if (p == null) p = bubPet != null ? bubPet : pets.get(talker);
        if (p == null) return;
        // Her mouth moves 55ms a character, between 1.4s and 7s; 60 characters talk for 3.3s.
        p.talkUntil = System.currentTimeMillis() + Math.max(1400, Math.min(7000, text.length() * 55L));
        if (chatView == null && !task) {
            showBubble(p, null, text);
            // A girl that is only idling, walking, feeling or landing turns to
            // you and talks.
            if (p.state == State.IDLE || p.state == State.WALK || p.state == State.FEEL || p.state == State.LAND) {
                p.front = true; p.state = State.CHAT;
            }
        }
    }

    /** Closes the chat card; a girl still hopping or in the chat pose drops
     *  back down. */
    private void closeChat() {
        if (chatView == null) return;
        try { wm.removeView(chatView); } catch (Exception ignored) {}
        chatView = null;
        herBubble = null;
        Pet p = chatPet;
        chatPet = null;
        if (p != null) {
            // During a task she stays untouchable even after the chat closes.
            p.touchable(!task);              // touchable again (never mid-task)
            if (p.state == State.CHAT || p.state == State.HOP) p.fall(0);
        }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * One girl on screen: her logic, her own overlay window and its layout params. Main thread
     * only.
     */
    final class Pet {
        final String id;
        final PetView view;
        final WindowManager.LayoutParams lp;
        float x, y;             // screen px of the feet
        int dir = 1;            // -1 faces screen-left, +1 right
        State state = State.IDLE;
        String an = "idle";
        float frame, timer, targetX;
        float vx, vy, ang, angV, lastX, squash, grabDx, grabDy, winB, winL, winR, winT, swingV;
        int pats;
        String later;           // feeling to play once she has landed
        VelocityTracker vt;
        final java.util.ArrayList<float[]> hearts = new java.util.ArrayList<>();  // {xf, yOffset, age}
        boolean held;           // a finger is down on her
        long blinkAt, blinkUntil;
        boolean front, dirty;   // facing camera?  layout update pending?
        float[] needs = new float[4];   // reused every frame: no allocation in the hot loop
        long calmSince;
        Runnable done;          // run when the hop or poke finishes
        float hop0x, hop0y, hop1x, hop1y;   // the hop arc (screen px, her feet)
        long talkUntil;         // epoch ms: her mouth moves until then
        String chatFeel;        // one-shot feeling while in the chat pose

        Pet(String id) {
            this.id = id;
            view = new PetView(this);
            // 10px for now: place() sets the real size.
            lp = new WindowManager.LayoutParams(10, 10,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            // SHORT_EDGES: the window may extend into the display cutout (API 28+).
            if (Build.VERSION.SDK_INT >= 28)
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // She spawns somewhere in the middle 60% of the width, standing on the floor.
            x = sw * (0.2f + rnd.nextFloat() * 0.6f);
            y = ground;
            dir = rnd.nextBoolean() ? 1 : -1;
            lastX = x;
            place();
        }

        /** A busy girl must not eat taps meant for the screen behind her. */
        void touchable(boolean on) {
            // Sent straight to the window manager, not batched through apply().
            lp.flags = on ? lp.flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                          : lp.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            try { wm.updateViewLayout(view, lp); } catch (Exception ignored) {}
        }

        boolean busy() {
            // held / angle keep the loop running until the tilt has settled to 0.
            return state == State.WALK || state == State.DRAG || state == State.FALL
                    || state == State.LAND || state == State.HOP || squash > 0 || !hearts.isEmpty()
                    || ang != 0 || held;
        }

        // While moving, place() keeps calmSince fresh so the window doesn't shrink.
        boolean moving() {
            return state == State.WALK || state == State.DRAG || state == State.FALL
                    || state == State.HOP || state == State.LAND || held || ang != 0;
        }

        Anim cur() {
            Anim a = anim(id, an);
            // Falls back from the current pose to front or idle, then to idle; callers still check
            // for null, since a pack may have no idle.
            if (a == null) a = anim(id, front ? "front" : "idle");
            return a == null ? anim(id, "idle") : a;
        }

        void play(String n) { if (!n.equals(an)) { an = n; frame = 0; } }

        int frameIndex() {
            Anim a = cur();
            int n = a.frames.length;
            if (a.still)   // one frame, the blink frame while blinking
                return a.blink >= 0 && a.blink < n && System.currentTimeMillis() < blinkUntil ? a.blink : 0;
            int at = (int) frame;
            // A one-shot pose holds its last frame; finished() then compares frame with the count.
            return a.loop ? at % n : Math.min(n - 1, at);
        }

        boolean finished() {
            Anim a = cur();
            return a != null && !a.loop && frame >= a.frames.length;
        }

        void idle(float s) { state = State.IDLE; timer = s; play(front ? "front" : "idle"); }

        /** Rest length: high `lively` cuts every rest short. */
        float rest(float base) {
            // With lively 0.5 and base 4 a rest lasts 2 to 6s times 1.05. lively 1 cuts it to 0.4
            // of that, and lively 0 stretches it to 1.7.
            return (2f + rnd.nextFloat() * base) * (1.7f - lively * 1.3f);
        }

        void wave() { front = true; state = State.WAVE; play("wavef"); }

        void think() {
            done = null;          // a pending hop/poke callback must not fire into the new job
            front = false;
            state = State.THINK; play("type");
        }

        /** Plays a feeling pose if her pack has it. In the chat pose it plays
         *  in place; while falling, hopping or dragged it waits for the
         *  landing; mid-task she keeps thinking. */
        void feel(String n) {
            if (n == null || !hasAnim(id, n)) return;
            // In the chat pose the feeling plays in place, and CHAT resumes once it finishes.
            if (state == State.CHAT) { chatFeel = n; frame = 0; play(n); return; }
            if (state == State.FALL || state == State.HOP || state == State.DRAG) { later = n; return; }
            if (task && state == State.THINK) return;
            front = true; state = State.FEEL; play(n);
        }

        void fall(float v) {
            front = false;
            state = State.FALL; vx = v; vy = 0;
            play("lifted");
            kick();
        }

        /** Hops so that her tap pose's hand lands on (rawX, rawY), then runs
         *  fin; without a tap pose it runs at once. */
        void reach(int rawX, int rawY, final Runnable fin) {
            Anim tap = anim(id, "tap");
            int[] f = feetOf(id);
            if (tap == null || f == null) { fin.run(); return; }
            float scale = scaleOf(id);
            // She faces right unless the target lies within one tap-pose width of the left edge.
            int d = rawX > (int) (tap.box.width() * scale) ? 1 : -1;
            dir = d;
            hop0x = x; hop0y = y;
            // place her feet so the hand point of the tap pose lands on the target
            hop1x = rawX - d * (tap.hx - f[0]) * scale;
            // The feet never land below the floor, even for a target near the bottom.
            hop1y = Math.min(ground, rawY - (tap.hy - f[1]) * scale);
            front = false;
            done = fin;
            state = State.HOP; timer = 0;
            play("lifted");
            kick();
        }

        /** Every 5th pat shows love, every 3rd a giggle (when her pack has them). */
        void pat() {
            pats++;
            // The 5 test comes first: pat 15 shows love, pats 3, 6, 9 and 12 giggle, all others
            // pat.
            String pose = pats % 5 == 0 ? "love" : (pats % 3 == 0 ? "giggle" : "patf");
            front = true;
            state = State.PAT;
            play(hasAnim(id, pose) ? pose : "patf");
            for (int i = 0; i < 3; i++)
                hearts.add(new float[]{0.3f + rnd.nextFloat() * 0.4f, 0, i * -0.25f});
            RikoBridge b = AgentService.bridge;
            if (b != null) try { b.emit("pet", new JSONObject().put("type", "pat").put("id", id).put("count", pats).toString()); }
                             catch (Exception ignored) {}
        }

        /** An idle rest ran out: walk somewhere, wave, show a feeling, or rest again. */
        private void pickIdle() {
            float roll = rnd.nextFloat();
            // With lively 0.5 and look 0.5, walkP is 0.475 and waveP 0.555, so a feeling covers up
            // to 0.625 and facing you up to about 0.666. The rest turns a random way.
            float walkP = lively * 0.55f + 0.2f;
            float waveP = 0.08f + walkP;
            float faceP = look * 0.5f * (1f - waveP) + waveP;
            if (roll < walkP) {
                front = false;
                // The walk target is within ±40% of the screen width, kept 60dp from both edges.
                targetX = Math.max(dp * 60f, Math.min(sw - dp * 60f, x + (rnd.nextFloat() - 0.5f) * sw * 0.8f));
                dir = targetX > x ? 1 : -1;
                state = State.WALK;
                play("walk");
            } else if (roll < waveP) {
                wave();
            } else if (roll < waveP + 0.07f) {
                int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
                String[] moods;
                // Hours 6 to 22 count as day; the rest is late night.
                if (hour < 23 && hour >= 6)
                    moods = lively > 0.6f ? new String[]{"jump", "excited", "giggle", "shy"}
                                          : new String[]{"shy", "giggle", "think", "sleepy"};
                else moods = new String[]{"sleepy", "sleepy", "shy"};   // late at night
                feel(moods[rnd.nextInt(moods.length)]);
            } else if (roll < faceP) {
                front = true;
                idle(rest(3f));
            } else {
                front = false;
                dir = rnd.nextBoolean() ? 1 : -1;
                idle(rest(4f));
            }
        }

        /** Advances one frame of her logic. */
        void update(float dt) {
            Anim a = cur();
            if (a == null) return;
            // Only the walk pose speeds up with `speed`.
            frame += a.fps * dt * ("walk".equals(an) ? speed : 1f);
            long now = System.currentTimeMillis();
            if (now > blinkAt) {
                blinkUntil = now + 130;
                // A 130ms blink every 2.2 to 6s.
                blinkAt = now + 2200 + rnd.nextInt(3800);
                if (a.still) view.invalidate();     // blink is a frame swap: redraw
            }

            // Velocity from the actual path, smoothed.
            float vxNow = dt > 0 ? (x - lastX) / dt : 0;
            lastX = x;
            // The speed is smoothed; at 60fps each frame moves it about 20% of the way to the
            // measured value.
            swingV += (vxNow - swingV) * Math.min(1f, 12f * dt);
            // While dragged she tilts with the carry speed.
            float target = state == State.DRAG
                    ? Math.max(-30f, Math.min(30f, swingV / dp * 0.045f)) : 0f;
            // Damped spring: she swings a little before settling.
            angV += ((target - ang) * 70f - angV * 8f) * dt;
            ang += angV * dt;
            // Snaps to 0 once nearly still, so ang != 0 no longer keeps the loop on vsync.
            if (state != State.DRAG && state != State.FALL && Math.abs(ang) < 0.05f && Math.abs(angV) < 0.5f) { ang = 0; angV = 0; }

            // Squash fades from 1 to 0 in 0.2s.
            if (squash > 0) squash = Math.max(0, squash - dt * 5f);
            for (int i = hearts.size() - 1; i >= 0; i--) {
                float[] h = hearts.get(i);
                // Hearts rise 60dp a second and go after 1.1s.
                h[2] += dt; h[1] -= dp * 60f * dt;
                if (h[2] > 1.1f) hearts.remove(i);
            }

            switch (state) {
                case IDLE:
                    // Nothing idle starts during a task.
                    if ((timer -= dt) <= 0 && !task) pickIdle();
                    break;
                case WALK: {
                    // 62dp a second at size 1, 77.5 at size 2.
                    float sp = dp * 62f * dt * speed * (0.75f + size * 0.25f);   // bigger girls walk faster
                    if (Math.abs(targetX - x) <= sp) { x = targetX; idle(rest(4f)); }
                    else x += dir * sp;
                    break;
                }
                case WAVE:
                case PAT:
                    if (finished()) idle(1.5f + rnd.nextFloat() * 3f);
                    break;
                case FALL:
                    // Gravity is 2600dp/s squared.
                    vy += dp * 2600f * dt;
                    x += vx * dt; y += vy * dt;
                    float m = dp * 30f;
                    // Side walls sit 30dp in; she keeps 45% of her speed and turns around.
                    if (x < m) { x = m; vx = -vx * 0.45f; dir = 1; }
                    else if (x > sw - m) { x = sw - m; vx = -vx * 0.45f; dir = -1; }
                    if (y >= ground) {
                        y = ground;
                        // Faster than 900dp/s she bounces with 28% of her speed. 1200 becomes
                        // -336, and the next touchdown at 336 lands.
                        if (vy > dp * 900f) {           // bounce
                            vy = -vy * 0.28f; vx *= 0.6f; squash = 1f; break;
                        }
                        squash = 1f;
                        state = State.LAND; timer = 0.22f;
                        play("idle"); vx = 0;
                    }
                    break;
                case LAND:
                    if ((timer -= dt) <= 0) {
                        if (later != null) { String g = later; later = null; feel(g); }
                        else idle(1f + rnd.nextFloat() * 2f);
                    }
                    break;
                case HOP: {
                    // A hop takes 0.45s.
                    float t = Math.min(1f, timer += dt / 0.45f);
                    // 4t(1-t) is 1 at t = 0.5, so the arc peaks 70dp above the straight line.
                    float arc = dp * 70f * 4 * t * (1 - t);   // parabola, peak mid-hop
                    x = hop0x + (hop1x - hop0x) * t;
                    y = Math.min(ground, hop0y + (hop1y - hop0y) * t - arc);
                    if (t >= 1f) {
                        // The chat hop ends by the card; any other hop is a reach and turns into a
                        // poke.
                        if (chatView != null && chatPet == this) {
                            // the chat hop: she has arrived by the card
                            Runnable fired = done; done = null;
                            if (fired != null) fired.run();
                            break;
                        }
                        // a reach: poke the target
                        state = State.POKE; play("tap");
                    }
                    break;
                }
                case POKE:
                    // `done` runs on the tap pose's last frame and is cleared first, so it fires
                    // once.
                    if (done != null && frame >= cur().frames.length - 1) {
                        Runnable fire = done; done = null; fire.run();
                    }
                    break;
                case THINK:
                    // She sinks back to the floor at 260dp a second.
                    if (y < ground) y = Math.min(ground, y + dp * 260f * dt);   // sink back to the floor
                    break;
                case CHAT:
                    // Let a one-shot feeling finish, then talk while her line
                    // lasts, else face you.
                    if (chatFeel != null && !finished()) break;
                    chatFeel = null;
                    play(System.currentTimeMillis() < talkUntil ? "talk" : "front");
                    break;
                case FEEL:
                    if (finished()) {
                        front = true;
                        idle(rest(2f));
                    }
                    break;
                default:
                    break;
            }
            if (y > ground) y = ground;
            place();
            view.invalidate();
        }

        /** Screen y of the top of her sprite box. */
        float headY() {
            Anim a = cur();
            int[] f = feetOf(id);
            return a == null || f == null ? y : y - (f[1] - a.box.top) * scaleOf(id);
        }

        /** Height of her sprite box on screen. */
        float bodyH() {
            Anim a = cur();
            return a == null ? 0 : a.box.height() * scaleOf(id);
        }

        /** x of the sprite box's center. */
        float midX() {
            Anim a = cur();
            int[] f = feetOf(id);
            if (a == null || f == null) return x;
            float c = ((a.box.left + a.box.right) / 2f - f[0]) * scaleOf(id);
            return x + (front || dir > 0 ? c : -c);     // mirrored when facing left
        }

        /** x of the sprite box's right edge. */
        float bodyRight() {
            Anim a = cur();
            int[] f = feetOf(id);
            if (a == null || f == null) return x;
            float k = scaleOf(id);
            float mirrored = front || dir > 0 ? a.box.right - f[0] : f[0] - a.box.left;
            return x + mirrored * k;
        }

        /** Extents around her feet {left, top, right, bottom} the window must
         *  cover: the current pose, at least the pack's largest pose, plus
         *  room for squash, hearts and tilt. */
        void need(float[] out) {
            Anim a = cur();
            Girl g = girls.get(id);
            if (a == null || g == null) {
                out[0] = out[1] = out[2] = out[3] = 10; return;
            }
            float k = g.scale;
            float edge = g.edge;   // the prebaked style border
            int[] f = g.feet;
            // Left and right extents around her feet plus the baked border, then swapped when she
            // faces left.
            float l = (f[0] - a.box.left) * k + edge, r = (a.box.right - f[0]) * k + edge;
            if (!front && dir <= 0) { float s = l; l = r; r = s; }   // facing left mirrors the sprite
            float t = (f[1] - a.box.top) * k * 1.02f + edge;
            float b = Math.max(0, (a.box.bottom - f[1]) * k) + edge + dp * 2;
            if (squash > 0) { l *= 1.12f; r *= 1.12f; }
            l = Math.max(l, g.bodyL); r = Math.max(r, g.bodyR);
            t = Math.max(t, g.bodyT);
            b = Math.max(b, g.bodyB);
            if (!hearts.isEmpty()) t += dp * 46f;   // room for the hearts
            // Tilted or held: pad every side so any rotation fits.
            if (state == State.DRAG || held || ang != 0) {
                // Extra room for rotation: with t+b = 500px, 275px on both sides and 110px top and
                // bottom.
                float extra = (t + b) * 0.55f;
                l = Math.max(l, r) + extra; r = l;
                t += extra * 0.4f; b += extra * 0.4f;
            }
            out[0] = l; out[1] = t; out[2] = r; out[3] = b;
        }

        /**
         * Works out her window from the extents need() returns; any change only marks dirty, and
         * apply() sends it.
         */
        void place() {
            need(needs);
            long now = System.currentTimeMillis();
            if (moving()) calmSince = now;
            // The window grows at once whenever the current extents exceed it, but shrinks only
            // after 1.2s without movement and only when a side is more than 8dp too big. This
            // keeps pose changes from resizing the window every frame.
            boolean grow = needs[0] > winL || needs[1] > winT || needs[2] > winR || needs[3] > winB;
            float idleSlack = dp * 8f;
            if (grow) {                             // she outgrew the window: grow it
                winL = Math.max(winL, needs[0]); winT = Math.max(winT, needs[1]);
                winR = Math.max(winR, needs[2]); winB = Math.max(winB, needs[3]);
            } else if (now - calmSince > 1200 && (winL - needs[0] > idleSlack
                    || winT - needs[1] > idleSlack || winR - needs[2] > idleSlack
                    || winB - needs[3] > idleSlack)) {
                // calm for a while and much too big: shrink to fit
                winL = needs[0]; winT = needs[1]; winR = needs[2]; winB = needs[3];
            }
            int w = (int) Math.ceil(winL + winR), h = (int) Math.ceil(winT + winB);
            // Her feet always sit at (winL, winT) inside the window; onDraw works out the same
            // point again from lp.
            int nx = Math.round(x - winL), ny = Math.round(y - winT);     // her feet sit at (winL, winT) in the window
            if (nx != lp.x || ny != lp.y || w != lp.width || h != lp.height) {
                lp.x = nx; lp.y = ny;
                lp.width = w; lp.height = h;
                dirty = true;
            }
        }

        /** The one layout call per frame (batched in step()). */
        void apply() {
            if (!dirty) return;
            dirty = false;
            try { wm.updateViewLayout(view, lp); } catch (Exception ignored) {}
            if (bubPet == this) placeBubble();      // the bubble moves with her
        }

        boolean onTouch(MotionEvent e) {
            if (task) return false;     // mid-task she can't be touched
            if (vt == null) vt = VelocityTracker.obtain();
            vt.addMovement(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch keeps a temporary pet from leaving.
                    leaving.remove(id);   // touched: a temporary pet stays
                    held = true;
                    kick();
                    grabDx = x - e.getRawX(); grabDy = y - e.getRawY();
                    timer = 0;
                    view.downAt = System.currentTimeMillis();
                    view.downX = e.getRawX(); view.downY = e.getRawY();
                    place(); apply();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // Picked up after moving 60% of the touch slop, or after 300ms held.
                    float slop = ViewConfiguration.get(PetService.this).getScaledTouchSlop();
                    boolean heldLongEnough = System.currentTimeMillis() - view.downAt > 300;
                    // Moved past the slop, or held for 300ms: pick her up.
                    if (state != State.DRAG
                            && (Math.hypot(e.getRawX() - view.downX, e.getRawY() - view.downY)
                                    > slop * 0.6f || heldLongEnough)) {
                        state = State.DRAG; front = false; play("lifted"); squash = 0;
                        kick();
                    }
                    if (state == State.DRAG) {
                        x = e.getRawX() + grabDx;
                        y = Math.min(ground, e.getRawY() + grabDy);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    held = false;
                    if (state == State.DRAG) {
                        vt.computeCurrentVelocity(1000);
                        // Throw speed capped at 3000dp/s; only upward y speed carries over,
                        // halved.
                        fall(Math.max(-dp * 3000, Math.min(dp * 3000, vt.getXVelocity())));
                        vy = Math.min(0, vt.getYVelocity()) * 0.5f;
                    } else if (System.currentTimeMillis() - view.downAt < 380) {
                        float bh = bodyH();
                        // Tap zones from the top of her sprite: the top 32% pats her, up to 64%
                        // waves (or shows the pencil for the talker), and lower she turns to you.
                        float zone = bh > 0 ? (e.getRawY() - headY()) / bh : 0;
                        if (zone < 0.32f) pat();
                        // Middle: the talking girl shows the pencil, others wave.
                        else if (zone < 0.64f && id.equals(talker)) {
                            front = true;
                            idle(4f);
                            showPencil(this);
                        } else if (zone < 0.64f) { wave(); }
                        else { front = true; idle(2.5f); }   // lower body: she turns to you
                    }
                    vt.recycle(); vt = null;
                    return true;
                default:
                    return true;
            }
        }
    }

    final class PetView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint heart = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint pixel = new Paint();
        final android.graphics.Path hp = new android.graphics.Path();
        final Pet pet;
        float downX, downY; long downAt;
        PetView(Pet p) {
            super(PetService.this);
            pet = p;
            heart.setColor(Color.rgb(255, 105, 150));
            shade.setColor(Color.argb(70, 0, 0, 0));
        }

        @Override protected void onDraw(Canvas c) {
            Anim a = pet.cur();
            Girl gg = girls.get(pet.id);
            if (a == null || gg == null) return;
            Bitmap f = a.frames[pet.frameIndex()];
            if (f == null || f.isRecycled()) return;   // raced a teardown: skip one frame
            float k = gg.scale;
            int edge = gg.edge;   // border the sprite was prebaked with
            int[] feet = gg.feet;
            // Her feet inside the window.
            float fx = pet.winL + (pet.x - pet.winL - pet.lp.x);
            float fy = pet.winT + (pet.y - pet.winT - pet.lp.y);
            // Within 3dp of the floor counts as standing; no shadow while dragged.
            boolean grounded = pet.y >= ground - dp * 3 && pet.state != State.DRAG;
            if (shadow && grounded) {
                float hw = a.box.width() * k * 0.30f;
                c.drawOval(fx - hw, fy - dp * 4, fx + hw, fy + dp * 4, shade);
            }
            c.save();
            // Tilt about the point where she was grabbed.
            float px = fx - pet.grabDx, py = fy - pet.grabDy;
            if (pet.ang != 0) c.rotate(pet.ang, px, py);
            if (pet.squash > 0)     // landing squash, decaying
                c.scale(1f + pet.squash * 0.10f, 1f - pet.squash * 0.12f, fx, fy);
            else if (a.still || "talk".equals(pet.an)) {
                // gentle breathing scale, anchored at her feet
                float breath = (float) Math.sin(System.nanoTime() / 1e9 * 2 * Math.PI / 3.4) * 0.007f;
                c.scale(1f - 0.3f * breath, 1f + breath, fx, fy);
            }
            // Mirrored last, after squash and breathing, around her feet.
            if (!pet.front && pet.dir < 0) c.scale(-1, 1, fx, 0);   // mirror to face screen-left
            Paint p = "pixel".equals(style) ? pixel : paint;
            p.setColorFilter(tint);
            // Shifted back by the border, because the baked bitmap carries edge px of padding on
            // every side.
            c.drawBitmap(f, fx - (feet[0] - a.box.left) * k - edge,
                            fy - (feet[1] - a.box.top) * k - edge, p);
            c.restore();

            float topY = fy - (feet[1] - a.box.top) * k, w = a.box.width() * k;
            for (float[] h : pet.hearts) {
                if (h[2] < 0) continue;
                float hx = fx + (h[0] - 0.5f) * w, y = topY - dp * 6 + h[1];
                float s = dp * 9;
                heart.setAlpha((int) (255 * Math.max(0, 1 - h[2] / 1.1f)));
                hp.reset();
                hp.moveTo(hx, y + s * 0.9f);
                hp.cubicTo(hx - s * 1.4f, y - s * 0.2f, hx - s * 0.6f, y - s * 1.2f, hx, y - s * 0.4f);
                hp.cubicTo(hx + s * 0.6f, y - s * 1.2f, hx + s * 1.4f, y - s * 0.2f, hx, y + s * 0.9f);
                c.drawPath(hp, heart);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) { return pet.onTouch(e); }
    }
}
