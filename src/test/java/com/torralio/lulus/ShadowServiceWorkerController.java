package com.torralio.lulus;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Robolectric has no WebView provider, which a device supplies; the bridge asks it for the
// service-worker controller at start. This one keeps the client that the bridge hands it.
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  static ServiceWorkerClient client;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient c) {
        client = c;
      }
    };
  }
}
