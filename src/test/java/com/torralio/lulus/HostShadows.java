package com.torralio.lulus;

import android.os.PowerManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

// What a device supplies and Robolectric lacks. ServiceWorkers and ScriptWebView stand in for the
// WebView provider (robolectric.properties); Power for the thermal service (ThermalPluginTest).
final class HostShadows {

  private HostShadows() {}

  // The bridge asks for the service-worker controller at start.
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  // Thermal headroom, and thermal listeners added with an executor, which Robolectric's
  // PowerManager leaves out.
  @Implements(PowerManager.class)
  public static class Power extends ShadowPowerManager {
    static float headroom = Float.NaN;

    @Implementation
    protected float getThermalHeadroom(int forecastSeconds) {
      return headroom;
    }

    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
      addThermalStatusListener(listener);
    }
  }

  // Keeps every script evaluated in the WebView, not only the last one.
  @Implements(WebView.class)
  public static class ScriptWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      scripts.add(script);
    }
  }
}
