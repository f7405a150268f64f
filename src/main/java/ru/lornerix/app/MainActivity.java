/*
 * Hosts the Capacitor bridge WebView, installs NetGuard on it and lays the page out edge to edge
 * under dark system bars. Launch and new intents become page loads: debuggable builds accept a
 * test address, otherwise a VIEW link is mapped by toSiteUrl and remembered before loading. While
 * the activity is resumed, callWatch keeps CallService in line with isCallActive; on pause one
 * last check can start the service so the call outlives the screen, and onDestroy stops it.
 */
package ru.lornerix.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  static final String SITE = "https://web.callroom.example";

  private NetGuard netGuard;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Checked by callWatch, so a run already queued when the activity pauses ends the chain instead
   * of reposting.
   */
  private boolean resumed = false;

  private final Runnable callWatch = new Runnable() {
    @Override
    public void run() {
      if (!resumed) return;
      if (CallService.isCallActive(MainActivity.this)) {
        CallService.start(MainActivity.this);
      } else {
        CallService.stop(MainActivity.this);
      }
      handler.postDelayed(this, 2000);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created after super.onCreate, which sets up bridge, and before openFromIntent so a launch
    // link can be remembered.
    netGuard = new NetGuard(this, bridge);
    netGuard.install();
    applySystemBarInsets();
    // Volume keys then adjust the voice-call stream rather than media.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    openFromIntent(getIntent());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7001);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this newest intent instead of the launch one.
    setIntent(intent);
    openFromIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Пока активность на экране, каждые 2 секунды сверяем сервис со звонком.
    resumed = true;
    // Removed before posting so repeated resumes never run two chains.
    handler.removeCallbacks(callWatch);
    handler.post(callWatch);
  }

  @Override
  public void onPause() {
    resumed = false;
    handler.removeCallbacks(callWatch);
    if (CallService.isCallActive(this)) CallService.start(this);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    CallService.stop(this);
    super.onDestroy();
  }

  private void applySystemBarInsets() {
    View root = getWindow().getDecorView();
    root.setBackgroundColor(Color.parseColor("#1A1714"));
    WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(getWindow(), root);
    insets.setAppearanceLightStatusBars(false);
    insets.setAppearanceLightNavigationBars(false);
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
      Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
      boolean keyboardVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
      // With the keyboard shown the bottom padding is the larger of both: bars.bottom 48 and
      // ime.bottom 900 give 900; with it hidden the padding is 48.
      view.setPadding(bars.left, bars.top, bars.right, keyboardVisible ? Math.max(ime.bottom, bars.bottom) : bars.bottom);
      // These insets are passed on as zero so child views do not pad for them a second time.
      return new WindowInsetsCompat.Builder(windowInsets)
        .setInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
        .build();
    });
    ViewCompat.requestApplyInsets(root);
  }

  private void openFromIntent(Intent intent) {
    if (intent == null || bridge == null) return;
    String target = intent.getStringExtra("lornerix_test_url");
    // The test address is honoured only in debuggable builds; elsewhere the intent falls through
    // to normal link handling.
    if (target != null && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      // Reset to false by every test intent that lacks the probe-failure extra.
      NetGuard.testMode = intent.getBooleanExtra("lornerix_test_probe_fail", false);
      WebView webView = bridge.getWebView();
      webView.post(() -> webView.loadUrl(target));
      return;
    }
    if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
    String url = toSiteUrl(intent.getData());
    if (url == null) return;
    if (netGuard != null) netGuard.rememberUrl(url);
    WebView webView = bridge.getWebView();
    webView.post(() -> webView.loadUrl(url));
  }

  // Переводит ссылку ru-meet:// или https-ссылку на сайт в адрес страницы /meet на сайте.
  static String toSiteUrl(Uri data) {
    if (data == null) return null;
    String scheme = data.getScheme();
    String path;
    if ("ru-meet".equals(scheme)) {
      String host = data.getHost() == null ? "" : data.getHost();
      String rest = data.getPath() == null ? "" : data.getPath();
      path = "/" + host + rest;
    } else if ("https".equals(scheme) && data.getHost() != null &&
        (data.getHost().equals("web.callroom.example") || data.getHost().equals("callroom.example"))) {
      // A missing path becomes /, which the check below turns into /meet.
      path = data.getPath() != null ? data.getPath() : "/";
    } else {
      return null;
    }
    // A prefix test, so any other path falls back to /meet while /meeting passes unchanged.
    if (!path.startsWith("/meet")) path = "/meet";
    String query = data.getEncodedQuery();
    // The query stays encoded; path /meet/abc with query a=1 yields SITE + /meet/abc?a=1.
    return SITE + path + (query != null ? "?" + query : "");
  }
}
