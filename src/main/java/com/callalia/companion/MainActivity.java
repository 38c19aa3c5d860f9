package com.callalia.companion;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;

import org.json.JSONObject;

/**
 * Thin shell: a single full-bleed WebView showing assets/www/index.html, served by AssetServer
 * under the appassets.androidplatform.net origin. The page reaches native code through the
 * RikoNative bridge (voice, TTS, Google sign-in and the rest).
 */
public class MainActivity extends Activity {
    static final String TAG = "Riko";
    private static final int REQ_MIC = 7;
    private static final int REQ_FILE = 8;
    static final String ORIGIN = "https://appassets.androidplatform.net";
    static final String START = ORIGIN + "/assets/www/index.html";
    WebView web;
    private PermissionRequest pendingMic;   // getUserMedia waiting on the permission dialog
    private Runnable micThen;               // native voice waiting on the permission dialog
    private ValueCallback<Uri[]> fileCb;    // <input type=file> picker in flight
    RikoBridge bridge;                      // the page's native interface ("RikoNative")
    private boolean quiet;                  // started with the "quiet" extra — goes straight to the background

    /* Set once the page renderer has died; its state is then not saved, so the recreated
     * activity loads the page fresh instead of restoring it. */
    private boolean rendererGone = false;

    @Override @SuppressWarnings("deprecation")
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     // long voice sessions; cheap
        // Draw under both system bars, with transparent bar fills.
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        // Host the WebView in a plain FrameLayout so the keyboard inset can be applied as bottom
        // padding, letting the page re-lay itself out above the keyboard.
        FrameLayout host = new FrameLayout(this);
        host.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(host);
        if (Build.VERSION.SDK_INT >= 30) {
            host.setOnApplyWindowInsetsListener((v, ins) -> {
                int keyboard = ins.getInsets(WindowInsets.Type.ime()).bottom;
                if (v.getPaddingBottom() != keyboard) v.setPadding(0, 0, 0, keyboard);
                return ins;
            });
        } else {
            // No IME insets API below API 30: derive the keyboard height from the visible frame.
            host.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect r = new Rect();
                host.getWindowVisibleDisplayFrame(r);
                int content = host.getRootView().getHeight();
                int keyboard = content - r.bottom;
                if (keyboard < 0 || keyboard <= content * 0.15) keyboard = 0;     // stray insets are not a keyboard (>15%)
                if (host.getPaddingBottom() != keyboard) host.setPadding(0, 0, 0, keyboard);
            });
        }
        immersive();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);  // audio plays without a tap
        s.setAllowFileAccess(false);                   // no file:// or content:// access from the page
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Raster tiles off-screen ahead of use so scrolling never reveals stale pixels.
        s.setOffscreenPreRaster(true);

        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);   // chrome://inspect → the page's console
        }

        File outDir = new File(getCacheDir(), "voiceout");
        outDir.mkdirs();
        AssetServer server = new AssetServer(this, outDir);
        bridge = new RikoBridge(this, web, outDir);
        web.addJavascriptInterface(bridge, "RikoNative");

        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!"appassets.androidplatform.net".equals(u.getHost())) return null;   // let other hosts go out
                return server.serve(u, req.getRequestHeaders());
            }
            // A dead renderer leaves a frozen page: rebuild the screen. Returning true keeps our process.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                Log.w(TAG, "page renderer gone (crash=" + d.didCrash() + "): rebuilding the screen");
                rendererGone = true;
                runOnUiThread(() -> recreate());
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                if ("appassets.androidplatform.net".equals(u.getHost())) return false;   // our own pages
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }   // anything else → the browser
                catch (Exception e) { Log.w(TAG, "no browser", e); }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // The page asks for the mic (getUserMedia) — grant it only when the app holds the
            // permission, asking for it first if needed; anything else is denied.
            @Override public void onPermissionRequest(final PermissionRequest req) {
                runOnUiThread(() -> {
                    boolean wantsMic = false;
                    for (String r : req.getResources())
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantsMic = true;
                    if (!wantsMic) { req.deny(); return; }
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        pendingMic = req; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                    }
                });
            }
            // <input type=file> — open the system picker and hand back what comes out of it.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    Intent in = p.createIntent();
                    if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                        in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(in, REQ_FILE);
                    return true;
                } catch (Exception e) { fileCb = null; cb.onReceiveValue(null); return false; }
            }
            // The page's console → logcat.
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                String line = m.message() + " (" + m.sourceId() + ":" + m.lineNumber() + ")";
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Log.e("RikoPage", line);
                else if (m.messageLevel() == ConsoleMessage.MessageLevel.WARNING) Log.w("RikoPage", line);
                else Log.i("RikoPage", line);
                return true;
            }
        });

        // Restore the WebView state when the OS hands it back; otherwise load the page.
        if (st == null || web.restoreState(st) == null) web.loadUrl(START);

        maybeQuiet(getIntent());
    }

    /* Native Google sign-in through Credential Manager; the ID token and profile go back to the
     * page through the bridge. The web client id comes from the page; without it sign-in is off. */
    void googleSignIn(final String id, String webClientId) {
        if (webClientId == null || webClientId.isEmpty()) {
            bridge.resolveError(id, "Google sign-in is not set up in this build");
            return;
        }
        try {
        GetSignInWithGoogleOption google = new GetSignInWithGoogleOption.Builder(webClientId).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(google).build();
        CredentialManager.create(this).getCredentialAsync(this, request, new CancellationSignal(),
                this::runOnUiThread,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse result) {
                        Credential c = result.getCredential();
                        if (c instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                .equals(c.getType())) {
                            try {
                                GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(((CustomCredential) c).getData());
                                JSONObject out = new JSONObject();
                                out.put("idToken", g.getIdToken());
                                out.put("email", g.getId());
                                out.put("name", g.getDisplayName() != null ? g.getDisplayName() : "");
                                out.put("photo", g.getProfilePictureUri() != null ? g.getProfilePictureUri().toString() : "");
                                bridge.resolve(id, out);
                            } catch (Exception e) { bridge.resolveError(id, "Google's answer could not be read"); }
                        } else {
                            bridge.resolveError(id, "unexpected credential type");
                        }
                    }
                    @Override public void onError(GetCredentialException e) {
                        Log.w(TAG, "google sign-in: " + e.getClass().getSimpleName() + " " + e.getMessage());
                        if (e instanceof GetCredentialCancellationException) bridge.resolveError(id, "cancelled");
                        else if (e instanceof NoCredentialException)
                            bridge.resolveError(id, "no credential (no Google account, or this app's SHA-1 is not registered in Firebase)");
                        else bridge.resolveError(id, e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
                    }
                });
        } catch (Throwable t) {
            Log.e(TAG, "google sign-in", t);
            bridge.resolveError(id, t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** Run {@code then} once the microphone permission is held (prompting if needed). */
    void ensureMic(Runnable then) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            then.run();
        } else {
            micThen = then;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code != REQ_MIC) return;
        boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (pendingMic != null) {   // the page (getUserMedia) asked for it
            if (granted) pendingMic.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else pendingMic.deny();
            pendingMic = null;
        }
        if (micThen != null) {   // the native side asked for it
            Runnable t = micThen; micThen = null;
            if (granted) t.run();
            else {   // don't leave the page hanging "listening…" with no way back
                bridge.emit("stt", "{\"type\":\"error\",\"message\":\"microphone permission denied\"}");
                bridge.emit("stt", "{\"type\":\"end\"}");
            }
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQ_FILE) return;
        Uri[] uris = null;   // every picked item when several came back
        if (result == RESULT_OK && data != null && data.getClipData() != null) {
            int n = data.getClipData().getItemCount();
            uris = new Uri[n];
            for (int i = 0; i < n; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
        }
        if (fileCb != null)
            fileCb.onReceiveValue(uris != null ? uris : WebChromeClient.FileChooserParams.parseResult(result, data));
        fileCb = null;
    }

    /** Edge-to-edge, system bars tucked away until a swipe. */
    @SuppressWarnings("deprecation") private void immersive() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }

    @Override public void onBackPressed() {
        // Let the page unwind its own history first before sending the app to the background.
        web.evaluateJavascript("(window.__rikoBack && window.__rikoBack()) ? 'handled' : 'no'", v -> {
            if (v == null || !v.contains("handled")) moveTaskToBack(true);
        });
    }

    /** A launch with the "quiet" extra moves the task to the background shortly after starting. */
    private void maybeQuiet(Intent i) {
        quiet = i != null && i.getBooleanExtra("quiet", false);
        if (quiet) new Handler(Looper.getMainLooper()).postDelayed(() -> moveTaskToBack(true), 700);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        maybeQuiet(i);
    }

    @Override protected void onPause() {
        super.onPause();
        PetService.setAway(false);
        // Keep the renderer running while the pet or the phone agent still relies on this page.
        boolean keepAlive = (PetService.me != null && !PetService.ownBrain())
                || (AgentService.running && PhoneAgent.taskOwner == bridge);
        if (!keepAlive) web.onPause();
        web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, !keepAlive);
        web.evaluateJavascript("window.dispatchEvent(new Event('riko:pause'))", null);
    }
    @Override protected void onResume() {
        super.onResume();
        if (!quiet) PetService.setAway(true);
        web.onResume();
        immersive();
        web.evaluateJavascript("window.dispatchEvent(new Event('riko:resume'))", null);
    }
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // After a renderer death, don't hand back its state: the recreated screen loads fresh.
        if (!rendererGone) web.saveState(out);
    }
    @Override protected void onDestroy() {
        // The bridge goes away with the page: unhook it from the services that use it.
        if (AgentService.bridge == bridge) AgentService.bridge = null;
        PetService.jsReady = false;
        bridge.shutdown(); web.destroy(); super.onDestroy();
    }
}
