/*
 * Swaps in a WebView client that records main-frame network errors and HTTP 5xx responses as
 * failedUrl, reason and status, and saves the last good site address to shared preferences. A page
 * start on the bridge's error address raises stubVisible, stops CallService and resets the audio
 * mode; any other page start lowers the flag, which isCallActive reads. The stub asks over a
 * message channel for this saved state or for a reachability probe, which runs on its own thread
 * and answers on the main looper.
 */
package ru.lornerix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;

// Следит за ошибками загрузки главного фрейма, запоминает последний открытый адрес
// сайта и отвечает странице-заглушке Capacitor через объект LorneRixNative.
final class NetGuard {

  static final String TAG = "LorneRix";

  private static final String KEY_LAST_URL = "lastUrl";
  private static final String PROBE_URL = "https://api.callroom.example/up";
  private static final String PREFS = "ru-meet-net";
  // Тестовый режим (только debug-сборка): 'probe' всегда отвечает неудачей.
  static volatile boolean testMode = false;

  // Заглушка сейчас на экране.
  static volatile boolean stubVisible = false;

  private final Context ctx;
  private final Bridge bridge;
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * These describe the latest main-frame failure and are overwritten by each new one, never
   * cleared; status is 0 until the first failure.
   */
  private String failedUrl;
  private String reason;
  private int status;

  NetGuard(Context ctx, Bridge bridge) {
    this.ctx = ctx.getApplicationContext();
    this.bridge = bridge;
  }

  void install() {
    // Клиент наследует BridgeWebViewClient, чтобы сохранить обработку Capacitor.
    bridge.setWebViewClient(new Client(bridge));
    WebView webView = bridge.getWebView();
    String localUrl = bridge.getErrorUrl();
    if (localUrl != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      Uri u = Uri.parse(localUrl);
      String origin = u.getScheme() + "://" + u.getAuthority();
      // The listener is limited to the origin of the error page, so only the local stub can reach
      // LorneRixNative. Without an error URL or feature support, the stub gets no replies.
      WebViewCompat.addWebMessageListener(webView, "LorneRixNative", Collections.singleton(origin), this::onMessage);
    }
  }

  /**
   * Only https with exactly one of the two hosts passes; http or any other subdomain is rejected.
   */
  static boolean isSiteUrl(String url) {
    if (url == null) return false;
    Uri u = Uri.parse(url);
    String host = u.getHost();
    return "https".equals(u.getScheme()) && host != null &&
      (host.equals("web.callroom.example") || host.equals("callroom.example"));
  }

  void rememberUrl(String url) {
    if (!isSiteUrl(url)) return;
    prefs().edit().putString(KEY_LAST_URL, url).apply();
  }

  private SharedPreferences prefs() {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private boolean isErrorPage(String url) {
    String errorUrl = bridge.getErrorUrl();
    // A prefix match, so the error address with a query or fragment still counts as the stub.
    return errorUrl != null && url != null && url.startsWith(errorUrl);
  }

  private void onStubShown() {
    stubVisible = true;
    Log.i(TAG, "stub shown: reason=" + reason + " status=" + status + " failed=" + failedUrl);
    // Если заглушку показали поверх звонка, отпускаем сервис и режим связи.
    CallService.stop(ctx);
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    if (am != null && am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
      // Dropping the in-communication mode stops isCallActive from reporting a call through that
      // check.
      am.setMode(AudioManager.MODE_NORMAL);
    }
  }

  private void onMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
    if (!isMainFrame) return;
    JSONObject msg;
    try {
      msg = new JSONObject(message.getData());
    } catch (Exception e) {
      return;
    }
    // optInt gives 0 for a missing id; the id is echoed so the page can match each reply to its
    // request.
    int id = msg.optInt("id");
    String cmd = msg.optString("cmd");
    if ("state".equals(cmd)) {
      JSONObject reply = new JSONObject();
      try {
        reply.put("id", id);
        // With nothing saved yet, put with a null value leaves the key out of the reply; the same
        // holds for failedUrl and reason before any failure.
        reply.put("lastUrl", prefs().getString(KEY_LAST_URL, null));
        reply.put("failedUrl", failedUrl);
        reply.put("reason", reason);
        reply.put("status", status);
      } catch (Exception ignored) {
      }
      replyProxy.postMessage(reply.toString());
    } else if ("probe".equals(cmd)) {
      // The blocking request runs on a separate thread; its result is posted back to the main
      // looper, where the reply proxy is used.
      new Thread(() -> {
        int code = testMode ? -1 : probe();
        main.post(() -> {
          JSONObject reply = new JSONObject();
          try {
            reply.put("id", id);
            // ok covers 200 to 399: a 301 counts as reachable since redirects are not followed,
            // while 0 from a failed request or -1 in test mode gives false.
            reply.put("ok", code >= 200 && code < 400);
            reply.put("status", code);
          } catch (Exception ignored) {
          }
          Log.i(TAG, "probe " + PROBE_URL + " -> " + code);
          replyProxy.postMessage(reply.toString());
        });
      }, "ru-meet-probe").start();
    }
  }

  private static int probe() {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(PROBE_URL).openConnection();
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setUseCaches(false);
      c.setInstanceFollowRedirects(false);
      c.setRequestProperty("Cache-Control", "no-cache");
      return c.getResponseCode();
    } catch (Exception e) {
      // 0 stands for any failure to connect or get a response within the 8-second timeouts.
      return 0;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  private final class Client extends BridgeWebViewClient {

    // Адрес главного фрейма, на котором последний раз была ошибка загрузки.
    private String failing;

    private final Bridge bridge;

    Client(Bridge bridge) {
      super(bridge);
      this.bridge = bridge;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Новая загрузка того же адреса сбрасывает отметку об ошибке.
      if (url != null && url.equals(failing)) failing = null;
      // Each page start decides the stub flag, so leaving the stub clears it without a separate
      // hook.
      if (isErrorPage(url)) onStubShown();
      else stubVisible = false;
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (isErrorPage(url)) {
        // Clearing history on the stub stops back navigation from returning into the failed page.
        view.clearHistory();
      } else if (url != null && !url.equals(failing) && isSiteUrl(url)) {
        Log.i(TAG, "loaded " + url);
        rememberUrl(url);
      }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      super.doUpdateVisitedHistory(view, url, isReload);
      // Stricter than onPageFinished: nothing is saved while any failure mark is set, whatever its
      // address.
      if (url != null && !url.equals(failing) && failing == null && !isErrorPage(url) && isSiteUrl(url)) {
        rememberUrl(url);
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      if (request.isForMainFrame()) {
        String failedUrl = request.getUrl().toString();
        // A failure of the stub itself is only logged; the recorded failure and the failing mark
        // stay as they were.
        if (isErrorPage(failedUrl)) {
          Log.w(TAG, "stub page failed: " + error.getErrorCode());
          return;
        }
        // Marked so the finish and history callbacks skip this address until a new load of it
        // starts.
        failing = failedUrl;
        NetGuard.this.failedUrl = failedUrl;
        reason = "network";
        // A WebView error code here, unlike the HTTP status stored by onReceivedHttpError.
        status = error.getErrorCode();
        Log.i(TAG, "main frame error " + error.getErrorCode() + " " + error.getDescription() + " " + failedUrl);
      }
      super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      // Учитываются только ответы 5xx главного фрейма.
      int status = errorResponse.getStatusCode();
      // 4xx responses and responses for the stub are ignored and not passed to the base class.
      if (request.isForMainFrame() && status >= 500 && !isErrorPage(request.getUrl().toString())) {
        String failedUrl = request.getUrl().toString();
        failing = failedUrl;
        NetGuard.this.failedUrl = failedUrl;
        reason = "http";
        NetGuard.this.status = status;
        Log.i(TAG, "main frame http " + status + " " + failedUrl);
        super.onReceivedHttpError(view, request, errorResponse);
      }
    }
  }
}
