package com.torralio.lulus;

import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Reports the system navigation bar height and how much of it, and of the status bar /
// cutout, covers the WebView, in dp. Overlap is measured from on-screen view positions.
@CapacitorPlugin(name = "NavInset")
public class NavInsetPlugin extends Plugin {

  private View.OnLayoutChangeListener layoutListener;
  /**
   * This is the last payload as a JSON string, so a change in any field emits.
   */
  private String last = "";

  @Override
  public void load() {
    // Push live changes on layout; only emit when the payload actually changed.
    layoutListener = (v, l, t, r, b, ol, ot, or, ob) -> {
      JSObject p = payload();
      if (p == null) return;
      String k = p.toString();
      if (!k.equals(last)) { last = k; notifyListeners("change", p); }
    };
    // Listeners are attached on the UI thread because the view hierarchy is only touched there.
    getActivity().runOnUiThread(() -> {
      try {
        getActivity().getWindow().getDecorView().addOnLayoutChangeListener(layoutListener);
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null) wv.addOnLayoutChangeListener(layoutListener);
      } catch (Exception ignore) {}
    });
  }

  private JSObject payload() {
    try {
      View dv = getActivity().getWindow().getDecorView();
      WebView wv = getBridge() != null ? getBridge().getWebView() : null;
      WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(dv);
      // Returns null until the decor view has root insets; get() rejects and the layout listener
      // skips.
      if (wv == null || ins == null) return null;
      float density = getActivity().getResources().getDisplayMetrics().density;
      Insets nb = ins.getInsets(WindowInsetsCompat.Type.navigationBars());
      Insets tap = ins.getInsets(WindowInsetsCompat.Type.tappableElement());
      int[] wLoc = new int[2]; wv.getLocationOnScreen(wLoc);
      int[] dLoc = new int[2]; dv.getLocationOnScreen(dLoc);
      int webBottom = wLoc[1] + wv.getHeight();
      int decorBottom = dLoc[1] + dv.getHeight();
      // nav bar top sits at decorBottom - nb.bottom; overlap = how far into the WebView it is.
      int overlapPx = Math.max(0, nb.bottom - Math.max(0, decorBottom - webBottom));
      // TOP safe: how much the status-bar band / notch cutout covers the WebView's top edge.
      Insets sc = ins.getInsets(WindowInsetsCompat.Type.statusBars()
          | WindowInsetsCompat.Type.displayCutout());
      int topGap = Math.max(0, wLoc[1] - dLoc[1]); // WebView top relative to decor top
      // Example: sc.top 110 with the WebView at the decor top gives 110px. With the WebView
      // starting 110px lower, it gives 0.
      int topOverlapPx = Math.max(0, sc.top - topGap);
      JSObject p = new JSObject();
      // Values are rounded from px. For example, 126px at density 2.625 is 48dp.
      p.put("nav", Math.round(nb.bottom / density));          // nav bar height (px→dp)
      p.put("overlap", Math.round(overlapPx / density));      // portion covering the WebView (dp)
      // A nav bar is present, but its tappable bottom inset is under 32dp; this is reported as
      // gesture navigation.
      p.put("gestures", nb.bottom > 0 && (tap.bottom / density) < 32); // thin = gesture hint
      p.put("top", Math.round(topOverlapPx / density));       // status-bar/cutout covering the WebView (dp)
      return p;
    } catch (Exception ignore) { return null; }
  }

  @PluginMethod
  public void get(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      JSObject p = payload();
      if (p == null) { call.reject("no insets yet"); return; }
      // Storing the payload here stops the layout listener from re-emitting the same value.
      last = p.toString();
      call.resolve(p);
    });
  }
}
