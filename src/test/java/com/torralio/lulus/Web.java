package com.torralio.lulus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Plays the app's web layer: posts calls as JSON to the bridge's "androidBridge" interface and
// collects what comes back through window.Capacitor.fromNative.
final class Web {

  private static final String PREFIX = "window.Capacitor.fromNative(";

  private final Bridge bridge;
  private final HostShadows.ScriptWebView webView;
  private int next;

  // MainActivity on a host with a current WebView, as a device has.
  static ActivityController<MainActivity> build(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent);
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    return build(intent).setup();
  }

  Web(MainActivity activity) {
    bridge = activity.getBridge();
    webView = Shadow.extract(bridge.getWebView());
  }

  // Posts a call and returns its callbackId; the bridge has not run it yet.
  String send(String plugin, String method, String options) throws Exception {
    String id = plugin + "." + method + "." + next++;
    JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
        .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(msg.toString());
    return id;
  }

  // Posts a call and returns its callbackId once the bridge has settled it.
  String post(String plugin, String method, String options) throws Exception {
    String id = send(plugin, method, options);
    settle();
    return id;
  }

  // Data of a call that must resolve.
  JSONObject data(String plugin, String method, String options) throws Exception {
    List<JSONObject> r = answers(post(plugin, method, options));
    if (r.size() != 1 || !r.get(0).getBoolean("success")) throw new AssertionError(plugin + "." + method + ": " + r);
    return r.get(0).optJSONObject("data") != null ? r.get(0).getJSONObject("data") : new JSONObject();
  }

  // Registers a listener as the web's addListener does; its events come back under the id.
  String listen(String plugin, String event) throws Exception {
    return post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
  }

  // Every answer received so far for one callbackId, oldest first.
  List<JSONObject> answers(String callbackId) {
    settle();
    List<JSONObject> r = new ArrayList<>();
    for (String js : webView.scripts) {
      if (!js.startsWith(PREFIX)) continue;
      try {
        JSONObject o = new JSONObject(js.substring(PREFIX.length(), js.length() - 1));
        if (callbackId.equals(o.optString("callbackId"))) r.add(o);
      } catch (Exception e) {
        throw new AssertionError(js, e);
      }
    }
    return r;
  }

  // Runs the plugin thread, then the main looper's due tasks, a few rounds, so that chains
  // between the two finish.
  void settle() {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    for (int round = 0; round < 5; round++) {
      CountDownLatch done = new CountDownLatch(1);
      bridge.execute(done::countDown);
      try {
        done.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      main.idle();
    }
  }
}
