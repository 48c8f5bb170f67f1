package com.torralio.lulus;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

// Reports the screen class (tablet vs phone, from smallestWidthDp) and screen size.
// Hinge posture/angle fields are always reported as unsupported/unknown.
// Emits "change" when the screen key changes on a configuration change.
@CapacitorPlugin(name = "DuoHinge")
public class DuoHingePlugin extends Plugin {

  // smallestWidthDp at or above this counts as a tablet-sized screen.
  static final int TABLET_SW_DP = 600;

  /**
   * Key of the last payload reported. It starts empty, so the first configuration change always
   * emits unless get() ran first.
   */
  private String last = "";

  private JSObject payload(Configuration config) {
    // Screen class comes from smallestWidthDp, which does not change with orientation.
    int sw = config != null ? config.smallestScreenWidthDp : 0;
    boolean tablet = isTablet(sw); // tablet-sized screen vs phone-sized screen
    JSObject r = new JSObject();
    r.put("supported", false);      // hinge state is not reported
    r.put("posture", "unknown");
    r.put("angle", JSONObject.NULL);
    r.put("fold", JSONObject.NULL);
    r.put("reserved", JSONObject.NULL);
    r.put("orientation", JSONObject.NULL);
    r.put("display", "unknown");
    r.put("viewport", JSONObject.NULL);
    r.put("sdk", "android-" + Build.VERSION.SDK_INT);
    r.put("platform", "android");
    r.put("idiom", tablet ? "tablet" : "phone");
    r.put("smallestWidthDp", sw);
    r.put("widthDp", config != null ? config.screenWidthDp : 0);
    r.put("heightDp", config != null ? config.screenHeightDp : 0);
    boolean multiWindow = false; // split-screen / freeform
    try {
      Activity a = getActivity();
      // isInMultiWindowMode exists from API 24; any failure here leaves multiWindow false rather
      // than failing the payload.
      if (a != null && a.isInMultiWindowMode()) multiWindow = true;
    } catch (Exception ignore) {}
    r.put("multiWindow", multiWindow);
    return r;
  }

  private Configuration current() {
    try {
      return getContext().getResources().getConfiguration();
    } catch (Exception e) {
      return null;
    }
  }

  // Change key: idiom | smallestWidthDp | WxH | multiWindow. A "change" event is only emitted
  // when this key differs from the last one reported.
  private static String keyOf(JSObject o) {
    // Only these four values count, so a change in sdk or the fixed fields never emits. Example
    // key: "phone|411|411x869|false".
    return o.getString("idiom") + "|" + o.getInteger("smallestWidthDp") + "|"
        + o.getInteger("widthDp") + "x" + o.getInteger("heightDp") + "|" + o.getBool("multiWindow");
  }

  @Override
  protected void handleOnConfigurationChanged(Configuration newConfig) {
    try {
      JSObject p = payload(newConfig);
      String k = keyOf(p);
      // Rotation flips widthDp and heightDp, so it changes the key even though idiom stays the
      // same.
      if (!k.equals(last)) {
        last = k;
        notifyListeners("change", p);
      }
    } catch (Exception ignore) {}
  }

  @PluginMethod
  public void get(PluginCall call) {
    JSObject p = payload(current());
    // Recording the key here stops the next configuration change from re-emitting a screen that
    // get() already returned.
    last = keyOf(p);
    call.resolve(p);
  }

  // A tablet-sized screen has smallestWidthDp at/above TABLET_SW_DP; an unknown screen
  // (sw == 0) reads as phone.
  static boolean isTablet(int smallestWidthDp) {
    return smallestWidthDp != 0 && smallestWidthDp >= TABLET_SW_DP;
  }
}
