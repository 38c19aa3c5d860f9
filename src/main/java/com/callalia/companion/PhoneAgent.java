package com.callalia.companion;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;

/**
 * The page's reach into the phone: the pets on screen (pet.*), the agent's task (agent.*), the
 * screen through RikoAccessibility (a11y.*) and the notification shade through RikoNotifications
 * (device.*). Every branch answers its callId once.
 */
final class PhoneAgent {

  /** The bridge whose page runs the current phone task; null while none runs. */
  static volatile RikoBridge taskOwner;

  private final Context ctx;
  private final RikoBridge bridge;

  /** act is null for the headless brain page. */
  PhoneAgent(Context ctx, MainActivity act, RikoBridge bridge) {
    this.ctx = ctx;
    this.bridge = bridge;
    // The app's own page is the one PetService and AgentService talk to.
    if (act != null) AgentService.bridge = bridge;
  }

  void handle(String callId, String method, JSONObject a) {
    try {
      if (method.startsWith("a11y.") && !"a11y.status".equals(method) && !"a11y.allow".equals(method)
          && !"a11y.private".equals(method) && RikoAccessibility.me == null) {
        bridge.resolveError(callId, "accessibility is off: turn Riko on in the accessibility settings");
        return;
      }
      RikoAccessibility acc = RikoAccessibility.me;
      switch (method) {
        // -------- pets --------
        case "pet.allowed":
          bridge.resolve(callId, new JSONObject().put("allowed", PetService.allowed(ctx)));
          return;
        case "pet.allow":
          settings(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              Uri.parse("package:" + ctx.getPackageName())));
          break;
        case "pet.show":
          if (!PetService.allowed(ctx)) {
            bridge.resolveError(callId, "the permission to draw over other apps is missing");
            return;
          }
          PetService.show(ctx, a.optJSONArray("ids"), a.optString("talk"), a.optJSONObject("style"));
          break;
        case "pet.hide":
          PetService.stop(ctx);
          break;
        case "pet.style":
          JSONObject style = a.optJSONObject("style");
          PetService.setStyle(style == null ? null : style.toString());
          break;
        case "pet.say":
          PetService.say(a.optString("text"), a.optBoolean("finished", true));
          break;
        case "pet.feel":
          PetService.feel(a.optString("feeling"), a.optString("id"));
          break;
        case "pet.forget":
          PetService.forget();
          break;
        case "pet.ready":
          PetService.ready(bridge, a.optBoolean("auto"));
          break;
        case "pet.picture":
          PetService.hideForPicture(a.optBoolean("on"));
          break;

        // -------- the agent's task --------
        case "agent.begin":
          taskOwner = bridge;
          AgentService.begin(ctx, a.optString("text"));
          PetService.task(ctx, true, a.optString("id"));
          if (acc != null) acc.watch(true);
          break;
        case "agent.status":
          AgentService.status(ctx, a.optString("text"));
          PetService.taskLine(a.optString("text"));
          break;
        case "agent.think":
          PetService.think();
          break;
        case "agent.end":
          if (taskOwner == bridge) taskOwner = null;
          if (acc != null) acc.watch(false);
          AgentService.end(ctx, a.optString("summary"));
          PetService.taskEnd(ctx, a.optString("feeling"));
          break;

        // -------- the screen --------
        case "a11y.status":
          bridge.resolve(callId, new JSONObject().put("on", acc != null));
          return;
        case "a11y.allow":
          settings(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
          break;
        case "a11y.private":
          RikoAccessibility.setPrivate(a.optJSONArray("apps"));
          break;
        case "a11y.screen":
          bridge.resolve(callId, acc.screen());
          return;
        case "a11y.tap": {
          int x = a.optInt("x"), y = a.optInt("y");
          // The pet hops over first; the tap lands when her hand does.
          PetService.reach(x, y, () -> acc.tap(x, y, ok -> {
            if (ok) bridge.resolve(callId, new JSONObject());
            else bridge.resolveError(callId, "the tap was cancelled");
          }));
          return;
        }
        case "a11y.type":
          done(callId, acc.type(a.optString("text")), "no text field has focus");
          return;
        case "a11y.scroll":
          done(callId, acc.scroll(a.optBoolean("forward", true)), "nothing here scrolls");
          return;
        case "a11y.back":
          done(callId, acc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK), "back failed");
          return;
        case "a11y.home":
          done(callId, acc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME), "home failed");
          return;

        // -------- notifications and what is playing --------
        case "device.allow":
          settings(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
          break;
        case "device.notifications":
        case "device.playing":
        case "device.clear": {
          RikoNotifications n = RikoNotifications.me;
          if (n == null) {
            if (RikoNotifications.granted(ctx)) {
              RikoNotifications.wake(ctx);
              bridge.resolveError(callId, "notification access is on but the listener isn't connected yet: try again");
            } else {
              bridge.resolveError(callId, "notification access is off");
            }
            return;
          }
          JSONObject o = new JSONObject();
          if ("device.notifications".equals(method)) {
            o.put("items", n.list(a.optInt("max", 10)));
            o.put("count", n.count());
          } else if ("device.playing".equals(method)) {
            JSONObject p = n.playing();
            o.put("playing", p == null ? JSONObject.NULL : p);
          } else {
            o.put("cleared", n.clear());
          }
          bridge.resolve(callId, o);
          return;
        }
        default:
          bridge.resolveError(callId, "unknown method " + method);
          return;
      }
      // The routes that only act answer {}.
      bridge.resolve(callId, new JSONObject());
    } catch (Throwable e) {
      bridge.resolveError(callId, RikoBridge.err(e));
    }
  }

  private void done(String callId, boolean ok, String error) {
    if (ok) bridge.resolve(callId, new JSONObject());
    else bridge.resolveError(callId, error);
  }

  /** Opens a system settings screen; NEW_TASK lets it start without an activity. */
  private void settings(Intent i) {
    ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
