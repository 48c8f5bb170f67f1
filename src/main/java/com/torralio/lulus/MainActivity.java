package com.torralio.lulus;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

  // Upper bound for the WebView text zoom, in percent.
  private static final int MAX_TEXT_ZOOM = 115;
  // Renderer-gone watchdog state: events counted within a 60s window.
  private static int goneCount = 0;
  /**
   * These are static so the count survives recreate(). Instance fields would restart at zero in
   * each new Activity and never reach 3.
   */
  private static long goneWindowStart = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge can load them when it is created.
    registerPlugin(ReviewPlugin.class);
    registerPlugin(QuickActionsPlugin.class);
    registerPlugin(ThermalPlugin.class);
    registerPlugin(DuoHingePlugin.class);
    registerPlugin(DeviceAdIdPlugin.class);
    registerPlugin(NavInsetPlugin.class);
    registerPlugin(UnityFallbackPlugin.class);
    super.onCreate(savedInstanceState);
    // This applies the zoom once at creation; onConfigurationChanged applies it again after
    // font-scale changes.
    applyTextZoom(getResources().getConfiguration());

    // When the WebView renderer dies, recreate the Activity so a fresh renderer starts;
    // after 3 renderer-gone events within 60s, finish() instead of recreating again.
    if (getBridge() != null) {
      getBridge().addWebViewListener(new WebViewListener() {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          long now = SystemClock.elapsedRealtime();
          // 60s window: reset the counter once the window has elapsed.
          if (now - goneWindowStart > 60_000L) { goneWindowStart = now; goneCount = 0; }
          goneCount++;
          ThermalPlugin.rendererGone++;
          try {
            ThermalPlugin.lastGone = (detail != null && detail.didCrash()) ? "crash" : "kill";
          } catch (Exception ignore) {}
          // Drop the dead WebView from the view tree before recreating.
          try { ((ViewGroup) view.getParent()).removeView(view); } catch (Exception ignore) {}
          if (goneCount >= 3) {
            finish(); // crash loop: bail rather than re-initialize indefinitely
          } else {
            recreate(); // new Activity instance, new WebView+renderer
          }
          // Returning false would let the system end the app process along with the renderer.
          return true; // handled here
        }
      });
    }
    // System Back first asks the web layer via CDP.androidBack(); unless it reports that it
    // handled Back, the app is moved to the background.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) { moveTaskToBack(true); return; }
        // A thrown script error returns true and counts as handled, so Back does nothing rather
        // than backgrounding the app.
        wv.evaluateJavascript("(function(){try{return !!(window.CDP&&CDP.androidBack&&CDP.androidBack());}catch(e){return true;}})()",
            result -> {
              // evaluateJavascript JSON-encodes the boolean → "true"/"false".
              if (!"true".equals(result)) moveTaskToBack(true);
            });
      }
    });
  }

  // Scale the WebView text by the system fontScale, clamped to 50..MAX_TEXT_ZOOM percent.
  private void applyTextZoom(Configuration c) {
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null || c == null) return;
    // A fontScale of zero or less is treated as 1.0, giving 100%.
    float scale = c.fontScale > 0 ? c.fontScale : 1f;
    // Example: fontScale 1.3 gives 130, clamped to 115. Scale 0.85 gives 85, and 0.4 gives 40,
    // raised to 50.
    int pct = Math.max(50, Math.min(MAX_TEXT_ZOOM, Math.round(scale * 100f)));
    wv.getSettings().setTextZoom(pct);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyTextZoom(newConfig);

    final boolean night = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;

    // Re-apply the system-bar icon colour for light/dark, posted to the decor view.
    getWindow().getDecorView().post(() -> {
      WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
      // Light appearance means dark icons. Night mode switches it off so the icons turn light.
      controller.setAppearanceLightStatusBars(!night);
      controller.setAppearanceLightNavigationBars(!night);
    });
  }
}
