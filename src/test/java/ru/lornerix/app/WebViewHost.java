/*
 * Supplies what Robolectric's WebView lacks, so MainActivity can be created under test. launch()
 * reports a WebView package and then builds and resumes the activity. The three shadows replace
 * static methods when Robolectric applies them. Listeners records each registered message listener
 * in the shared map, which AppTest.send later looks up by name. Features reports support only for
 * the message-listener feature, and NoServiceWorkers hands back a controller that does nothing.
 */
package ru.lornerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the device's WebView provider, which Robolectric's WebView lacks: an installed
 * WebView package, a service worker controller that does nothing, and the web message listener
 * feature, whose listeners are kept here by their JavaScript object name.
 */
final class WebViewHost {

  /**
   * Static and never cleared, so it outlives an activity. A second registration under the same
   * name replaces the first, leaving the latest activity's listener.
   */
  static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();

  private WebViewHost() {}

  /** Launches MainActivity as Android does: created, started and resumed. */
  static ActivityController<MainActivity> launch(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.200";
    // Set before the activity is built, so a WebView package is already reported while it is
    // created.
    ShadowWebView.setCurrentWebViewPackage(webView);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Runs work the activity posted during setup before tests inspect it.
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  static WebView webView(ActivityController<MainActivity> controller) {
    // Tests reach the WebView through the activity's bridge rather than the view tree.
    return controller.get().getBridge().getWebView();
  }

  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          // The settings are null and setServiceWorkerClient ignores its argument.
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Implements(WebViewFeature.class)
  public static class Features {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      // Every other feature reports unsupported.
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }

  @Implements(WebViewCompat.class)
  public static class Listeners {
    @Implementation
    public static void addWebMessageListener(WebView view, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
      // The view and allowed origins are ignored; only the listener is kept, under its JavaScript
      // object name.
      listeners.put(name, listener);
    }
  }
}
