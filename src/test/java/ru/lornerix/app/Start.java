package ru.lornerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as its host, as Android would: mvn test -Dtest=Start [-Dlink=URL].
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() {
    // A debug install: Capacitor logs only in debuggable apps.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    String link = System.getProperty("link");
    Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ActivityController<MainActivity> app = WebViewHost.launch(intent);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.tag.equals(NetGuard.TAG) || item.tag.startsWith("Capacitor")) System.out.println(item.tag + ": " + item.msg);
    }
    System.out.println("WebView loading: " + shadowOf(WebViewHost.webView(app)).getLastLoadedUrl());
    app.pause().stop().destroy();
  }
}
