/*
 * Publishes JPEG frames and PCM audio to VDO.Ninja through a 1x1 WebView that runs a bundled
 * publisher page. The constructor builds the WebView on the main thread, serves the page and SDK
 * from app assets, and calls the page's start once it has loaded. Until then ready stays false and
 * all media is dropped. frame and samples Base64-encode their data and post it into the page, held
 * back by frameDone and by evaluateJavascript callbacks. close asks the page to stop and destroys
 * the WebView after a delay, or sooner when the page calls stopped.
 */
package dk.selrelin.mediepartisan;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Sender billeder og lyd til VDO.Ninja via en skjult WebView. */
public final class VdoStream implements CaptureOutput {
  private static final String ASSET_ORIGIN = "https://appassets.androidplatform.net/";
  private static final String PAGE = ASSET_ORIGIN + "vdo-publisher.html";
  private static final String SDK = ASSET_ORIGIN + "vdoninja-sdk.js";
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Consumer<String> status;
  private final AtomicBoolean closed = new AtomicBoolean();
  private final AtomicBoolean framePending = new AtomicBoolean();
  private final AtomicInteger pendingAudio = new AtomicInteger();
  private volatile boolean ready;
  private volatile WebView web;
  private long nextFrame;

  VdoStream(ViewGroup parent, String token, int channels, boolean widescreen, int videoKbps,
      Consumer<String> status) {
    this.status = status;
    // WebView kræver UI-tråd.
    ui.post(() -> {
      // close may already have run before this posted task, and then no WebView is made.
      if (closed.get()) return;
      try {
      web = new WebView(parent.getContext());
      web.setImportantForAccessibility(WebView.IMPORTANT_FOR_ACCESSIBILITY_NO);
      web.getSettings().setJavaScriptEnabled(true);
      web.getSettings().setMediaPlaybackRequiresUserGesture(false);
      web.getSettings().setAllowFileAccess(false);
      web.getSettings().setAllowContentAccess(false);
      // Exposes the JavascriptInterface methods below to the page as the App object.
      web.addJavascriptInterface(this, "App");
      web.setWebViewClient(new WebViewClient() {
        @Override public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
          String url = request.getUrl().toString();
          String asset;
          String mime;
          // Only these two exact URLs are answered from assets; returning null lets every other
          // request load normally.
          if (PAGE.equals(url)) { asset = "vdo-publisher.html"; mime = "text/html"; }
          else if (SDK.equals(url)) { asset = "vdoninja-sdk.js"; mime = "application/javascript"; }
          else return null;
          try {
            return new WebResourceResponse(mime, "UTF-8",
                parent.getContext().getAssets().open(asset));
          } catch (IOException e) {
            failure("VDO.Ninja: appens afsender kunne ikke åbnes");
            // The null body leaves the page without content; failure has already closed the
            // stream.
            return new WebResourceResponse("text/plain", "UTF-8", null);
          }
        }
        @Override public void onPageFinished(WebView view, String url) {
          if (PAGE.equals(url) && !closed.get()) {
            // The token and the derived stream id are JSON-quoted so they form valid JavaScript
            // string literals, and the stereo flag is true only for 2 channels.
            view.evaluateJavascript(
                "start(" + JSONObject.quote(token) + "," + JSONObject.quote(streamId(token)) + ","
                    + (channels == 2) + "," + widescreen + "," + videoKbps + ")", null);
            ready = true;
          }
        }
        @Override public boolean onRenderProcessGone(
            WebView view, RenderProcessGoneDetail detail) {
          failure("VDO.Ninja: Android WebView blev afsluttet");
          destroy();
          // Returning true reports the renderer crash as handled, so the app process is not killed
          // along with it.
          return true;
        }
        @Override public boolean shouldOverrideUrlLoading(
            WebView view, WebResourceRequest request) { return true; }
      });
      parent.addView(web, new FrameLayout.LayoutParams(1, 1, Gravity.BOTTOM | Gravity.RIGHT));
      web.loadUrl(PAGE);
      // If onPageFinished has not set ready within 10 seconds, the stream fails and closes.
      ui.postDelayed(() -> {
        if (!ready && !isClosed()) failure("VDO.Ninja: afsenderen fik timeout");
      }, 10_000);
      this.status.accept("Forbinder til VDO.Ninja…");
      } catch (RuntimeException e) {
        failure("VDO.Ninja: Android WebView kunne ikke startes");
      }
    });
  }

  /**
   * Accepts 8 to 128 letters, digits, underscores or hyphens.
   */
  static boolean validToken(String token) { return token.matches("[a-zA-Z0-9_-]{8,128}"); }

  private static String streamId(String token) {
    // Uses at most the first 52 characters and turns hyphens into underscores: "ab-cd1234" gives
    // "medie_ab_cd1234".
    String tail = token.substring(0, Math.min(token.length(), 52)).replace('-', '_');
    return "medie_" + tail;
  }

  static String viewLink(String token) {
    // The viewer link uses the same stream id and the full token as password, so both sides derive
    // the same values.
    return "https://vdo.ninja/alpha/?view=" + streamId(token) + "&password=" + token
        + "&wss2=apibackup.vdo.ninja&stereo=1&autostart=1";
  }

  @Override public void frame(byte[] jpeg, long timestampMs) {
    long now = SystemClock.elapsedRealtime();
    // The 3 ms slack admits frames that arrive just early: with nextFrame at 1040, a frame at 1038
    // passes and sets nextFrame to 1080.
    if (!ready || isClosed() || now + 3 < nextFrame
        || !framePending.compareAndSet(false, true)) return;
    // Højst ét billede undervejs ad gangen og mindst 40 ms imellem.
    nextFrame = Math.max(now, nextFrame) + 40;
    // framePending is cleared only when the page calls frameDone, so the no-op callback here does
    // not free the slot.
    send("frame", jpeg, () -> {});
  }

  @Override public void cameraSamples(byte[] pcm, long timestampMs) { samples(pcm); }

  @Override public void samples(byte[] pcm) {
    if (!ready || isClosed()) return;
    // At most 5 audio payloads wait in flight; the increment is undone at once when over the
    // limit, and otherwise when the JavaScript call finishes.
    if (pendingAudio.incrementAndGet() > 5) { pendingAudio.decrementAndGet(); return; }
    send("samples", pcm, pendingAudio::decrementAndGet);
  }

  private void send(String function, byte[] data, Runnable done) {
    // NO_WRAP keeps the Base64 text on one line, so it fits inside the single-quoted JavaScript
    // literal.
    String encoded = Base64.encodeToString(data, Base64.NO_WRAP);
    ui.post(() -> {
      // done still runs when the WebView is gone, so the pending audio counter is not left raised.
      if (web == null || isClosed()) { done.run(); return; }
      web.evaluateJavascript(function + "('" + encoded + "')", value -> done.run());
    });
  }

  @android.webkit.JavascriptInterface public void frameDone() { framePending.set(false); }
  @android.webkit.JavascriptInterface public void status(String message) {
    if (!isClosed()) status.accept(message);
  }
  @android.webkit.JavascriptInterface public void failure(String message) {
    if (!isClosed()) status.accept(message);
    close();
  }
  /**
   * Destroys on the main thread because bridge calls arrive on another thread; close's delayed
   * destroy then finds web null and returns.
   */
  @android.webkit.JavascriptInterface public void stopped() { ui.post(this::destroy); }

  @Override public boolean isClosed() { return closed.get(); }

  /** True once closed and the WebView is destroyed (or was never made). */
  @Override public boolean isReleased() { return closed.get() && web == null; }

  @Override public void close() {
    // Only the first call goes on, so stop is sent once.
    if (!closed.compareAndSet(false, true)) return;
    ui.post(() -> {
      if (web == null) return;
      // The typeof guard avoids a script error if the page has not defined stop.
      web.evaluateJavascript("typeof stop === 'function' && stop()", null);
      // Giv siden tid til at stoppe, og fjern derefter WebView'en under alle omstændigheder.
      ui.postDelayed(this::destroy, 3_000);
    });
  }

  private void destroy() {
    // Renderer loss, stopped and the delayed close can all call this, so any later call finds web
    // null and returns.
    if (web == null) return;
    ((ViewGroup) web.getParent()).removeView(web);
    web.destroy();
    web = null;
  }
}
