/*
 * Each test starts from the app already launched by LaunchedApp and drives MainActivity through
 * its WebView clients, its bridge and Robolectric's shadows. Results are read from the log lines,
 * from the scripts PageShadow recorded, or from shadow state such as the last started activity or
 * whether the task went to the back. Request and Chooser stand in for the platform's permission
 * request and file chooser parameters; Request records which way it was settled.
 */
package com.callalia.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Launching the app, its sign-in, and MainActivity's own work for the page. */
public class AppTest extends LaunchedApp {

  @Test public void launchServesThePageFromTheAssetsAndThePageGetsReady() {
    assertEquals(MainActivity.START, shadowOf(act.web).getLastLoadedUrl());
    // The match stops at "(" because the byte count depends on the page's size.
    assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("app loaded /assets/www/index.html 200 (")));
    // PageShadow's load step calls pet.ready with the call id "load", so an empty object here
    // means the page's ready call was answered.
    assertEquals("{}", PageShadow.answer("load").toString());
    assertTrue(PetService.jsReady);
  }

  @Test public void googleSignInAnswersFromTheDevicesGoogleAccount() throws Exception {
    // With no account on the device, the call fails with an error that starts with "no
    // credential".
    assertTrue(d.call("auth.google", "{\"clientId\":\"web-1\"}").getString("error").startsWith("no credential"));
    shadowOf(AccountManager.get(act)).addAccount(new Account("riko.fan@example.com", "com.google"));
    JSONObject a = d.call("auth.google", "{\"clientId\":\"web-1\"}");
    assertEquals("riko.fan@example.com", a.getString("email"));
    // The token is split on dots and its middle part decoded as URL-safe base64 to read its
    // claims: aud must be the clientId sent and sub the account's name.
    JSONObject claims = new JSONObject(new String(Base64.decode(a.getString("idToken").split("\\.")[1], Base64.URL_SAFE)));
    assertEquals("web-1", claims.getString("aud"));
    assertEquals("riko.fan@example.com", claims.getString("sub"));
    // Without a clientId the call gives a different error.
    assertEquals("Google sign-in is not set up in this build", d.call("auth.google", "{}").getString("error"));
  }

  /** A page's getUserMedia: granted at once when the app holds the microphone, else asked for. */
  @Test public void microphoneForThePage() {
    WebChromeClient chrome = shadowOf(act.web).getWebChromeClient();
    Request held = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    // The app already holds the microphone here, so an audio request is granted without a dialog;
    // d.run lets any posted step run first.
    chrome.onPermissionRequest(held);
    d.run(10);
    assertEquals("granted", held.outcome);
    Request camera = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    // A camera request is refused outright.
    chrome.onPermissionRequest(camera);
    d.run(10);
    assertEquals("denied", camera.outcome);

    shadowOf(act.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    Request asked = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(asked);
    d.run(10);
    // Once RECORD_AUDIO is withdrawn, the app asks for it with request code 7 and leaves the
    // page's request unsettled until the answer comes.
    assertEquals(7, shadowOf(act).getLastRequestedPermission().requestCode);
    assertEquals(null, asked.outcome);
    // stt.start waits on the same dialog; refusing it tells the page's stt too.
    d.call("stt.start", "{}");
    // A single refusal settles both waiters: the page's request is denied, and stt gets an error
    // event followed by an end event.
    act.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO},
        new int[]{PackageManager.PERMISSION_DENIED});
    d.run(10);
    assertEquals("denied", asked.outcome);
    List<JSONObject> stt = PageShadow.events("app", "stt");
    assertEquals("microphone permission denied", stt.get(0).optString("message"));
    assertEquals("end", stt.get(1).optString("type"));
  }

  @Test public void filePickerHandsBackEveryPickedItem() {
    // A one-slot array lets the lambda hand back the Uris it receives.
    Uri[][] got = new Uri[1][];
    ValueCallback<Uri[]> cb = v -> got[0] = v;
    assertTrue(shadowOf(act.web).getWebChromeClient().onShowFileChooser(act.web, cb, new Chooser()));
    Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent data = new Intent();
    // The first item comes from the raw uri and the second is added to it, so both must come back
    // in that order.
    ClipData clip = ClipData.newRawUri("", Uri.parse("content://files/1"));
    clip.addItem(new ClipData.Item(Uri.parse("content://files/2")));
    data.setClipData(clip);
    shadowOf(act).receiveResult(picker, Activity.RESULT_OK, data);
    assertEquals(2, got[0].length);
    assertEquals("content://files/2", got[0][1].toString());
  }

  @Test public void backLetsThePageUnwindFirst() {
    act.onBackPressed();
    // Callback values are JSON strings, so the quotes are part of the value; "handled" means the
    // page dealt with back and the task stays.
    shadowOf(act.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
    assertFalse(shadowOf(act).isTaskMovedToBack());
    act.onBackPressed();
    assertTrue(shadowOf(act.web).getLastEvaluatedJavascript().contains("__rikoBack"));
    // Any other answer to the __rikoBack script lets the app move the task to the back.
    shadowOf(act.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
    assertTrue(shadowOf(act).isTaskMovedToBack());
  }

  @Test public void pauseAndResumeReachThePage() {
    d.main.pause();
    d.main.resume();
    List<String> scripts = new ArrayList<>();
    for (PageShadow.Sent s : PageShadow.sent) scripts.add(s.script);
    // indexOf finds the first pause event, and the resume event must appear after it in the order
    // the scripts were sent.
    int pause = scripts.indexOf("window.dispatchEvent(new Event('riko:pause'))");
    assertTrue(pause >= 0);
    assertTrue(scripts.subList(pause, scripts.size()).contains("window.dispatchEvent(new Event('riko:resume'))"));
  }

  @Test public void aQuietStartMovesToTheBackgroundShortlyAfter() {
    d.main.newIntent(new Intent(act, MainActivity.class).putExtra("quiet", true));
    // After 500 ms of app time the task is still in front and by 800 ms it has gone, so the delay
    // falls between the two.
    d.run(500);
    assertFalse(shadowOf(act).isTaskMovedToBack());
    d.run(300);
    assertTrue(shadowOf(act).isTaskMovedToBack());
  }

  @Test public void aDeadRendererRebuildsTheScreen() {
    // Robolectric recreates an activity only with frames run at once.
    org.robolectric.shadows.ShadowChoreographer.setPaused(false);
    // Returning true means the client dealt with the crash itself.
    assertTrue(shadowOf(act.web).getWebViewClient().onRenderProcessGone(act.web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    d.run(50);
    assertNotSame(act, d.activity());
    assertEquals(MainActivity.START, shadowOf(d.activity().web).getLastLoadedUrl());
    // Two page loads in the log: the one at launch and the one from the rebuilt activity.
    assertEquals(2, log.stream().filter(l -> l.startsWith("app loaded /assets/www/index.html 200")).count());
  }

  private static final class Request extends PermissionRequest {
    final String[] resources;
    /**
     * Stays null until grant or deny is called.
     */
    String outcome;
    Request(String resource) { resources = new String[]{resource}; }
    @Override public Uri getOrigin() { return Uri.parse(MainActivity.ORIGIN); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] r) { outcome = "granted"; }
    @Override public void deny() { outcome = "denied"; }
  }

  private static final class Chooser extends WebChromeClient.FileChooserParams {
    @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
    @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    /**
     * Used only to build the picker intent the activity starts.
     */
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }
}
