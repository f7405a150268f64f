/*
 * Robolectric tests that start MainActivity through WebViewHost.launch and then read the shadow
 * WebView's last loaded address, the saved preferences, the services started and stopped, and the
 * audio mode. Together they check how links open, how a foreground call service follows the audio
 * manager's call mode, and how a main-frame failure swaps in a local stub page. Fake requests,
 * errors and responses go straight into the WebViewClient the activity installed. send() plays a
 * stub-page message into the listener WebViewHost captured. Reads go through loaded(), which first
 * idles the main looper so queued loads have landed.
 */
package ru.lornerix.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /**
   * Expected addresses are built from the app's own base so they follow it if it changes.
   */
  private static final String SITE = MainActivity.SITE;
  /**
   * The local offline page the app is expected to load after a main-frame failure.
   */
  private static final String STUB = "https://localhost/offline.html";

  private final Application context = RuntimeEnvironment.getApplication();
  /**
   * Tests set this shadowed manager's mode to make the app see a call start or end.
   */
  private final AudioManager audio = context.getSystemService(AudioManager.class);

  // The app's static flags outlive a test in the same sandbox.
  @Before
  public void clearStaticFlags() {
    NetGuard.stubVisible = false;
    NetGuard.testMode = false;
    // Clears any call service left running, so start and stop checks see only this test's calls.
    CallService.stop(context);
  }

  // Job 1
  @Test
  public void launchOpensTheSiteInADarkWindowPaddedByTheBars() {
    ActivityController<MainActivity> app = launch();
    MainActivity activity = app.get();
    assertEquals(SITE, loaded(app));
    View root = activity.getWindow().getDecorView();
    assertEquals(Color.parseColor("#1A1714"), ((ColorDrawable) root.getBackground()).getColor());
    // System bars give 60 top and 48 bottom, and a visible keyboard gives 800 bottom. The bottom
    // padding is expected to follow the keyboard inset (800), not the bar's 48.
    ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 48))
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
      .setVisible(WindowInsetsCompat.Type.ime(), true).build());
    assertEquals(60, root.getPaddingTop());
    assertEquals(800, root.getPaddingBottom());
    // Volume keys are expected to adjust the voice-call stream.
    assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
      shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  // Job 2
  @Test
  public void meetingLinksOpenOnTheSiteAndAreRemembered() {
    // The custom scheme's host and path map onto the site with the query kept, so
    // meet/room-7?pin=42 becomes SITE/meet/room-7?pin=42.
    ActivityController<MainActivity> app = WebViewHost.launch(view("ru-meet://meet/room-7?pin=42"));
    assertEquals(SITE + "/meet/room-7?pin=42", loaded(app));
    assertEquals(SITE + "/meet/room-7?pin=42", lastUrl());
    // A new intent on the running activity with an accepted https host is also rewritten onto
    // SITE.
    app.newIntent(view("https://callroom.example/meet/x"));
    assertEquals(SITE + "/meet/x", loaded(app));
    assertEquals(SITE + "/meet/x", lastUrl());
    // A link on another host is ignored, so the last loaded page is still /meet/x.
    app.newIntent(view("https://other.example/meet/y"));
    assertEquals(SITE + "/meet/x", loaded(app));
  }

  // Job 3
  @Test
  public void debugBuildsLoadTheTestLinkUnrememberedAndSwitchTheProbe() {
    // Setting the debuggable flag on the app's ApplicationInfo is what lets the test-link extras
    // take effect.
    context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    ActivityController<MainActivity> app = WebViewHost.launch(testLink());
    assertEquals(SITE + "/meet/t", loaded(app));
    assertTrue(NetGuard.testMode);
    // The test address loads but is not written to the saved last page.
    assertNull(lastUrl());
  }

  // Job 4
  @Test
  public void callWatchStartsAndStopsTheService() {
    // Record permission plus communication mode is how the tests stage a call in progress.
    callWithMicrophone();
    ActivityController<MainActivity> app = launch();
    // A call already running at launch starts CallService.
    assertEquals(CallService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    audio.setMode(AudioManager.MODE_NORMAL);
    // Within two seconds of the mode turning normal, the activity's watch stops the service.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNotNull(shadowOf(context).getNextStoppedService());
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    // Back in a call, leaving the activity starts the service again, and destroying it stops the
    // service.
    app.pause();
    assertNotNull(shadowOf(context).getNextStartedService());
    app.stop().destroy();
    assertNotNull(shadowOf(context).getNextStoppedService());
  }

  // Job 5
  @Test
  public void callServiceHoldsTheCallInTheForegroundUntilItEnds() {
    callWithMicrophone();
    launch();
    // Builds the service from the exact intent the activity started and delivers one start command
    // (flags 0, start id 1).
    CallService service = Robolectric.buildService(CallService.class, shadowOf(context).getNextStartedService())
      .create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Идёт встреча", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("call", notification.getChannelId());
    assertEquals(R.drawable.ic_stat_call, notification.getSmallIcon().getResId());
    assertEquals(MainActivity.class.getName(),
      shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    // The service runs in the foreground with the microphone type.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    // The wake lock is held until just before four hours have passed.
    shadowOf(getMainLooper()).idleFor(Duration.ofHours(4).minusSeconds(1));
    assertTrue(lock.isHeld());
    // Two more seconds pass the four-hour mark; the lock is released while the service keeps
    // running.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertFalse(lock.isHeld());
    assertFalse(shadowOf(service).isStoppedBySelf());
    audio.setMode(AudioManager.MODE_NORMAL);
    // Once the call mode turns normal, the service stops itself within five seconds.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  // Job 6
  @Test
  public void loadedAndVisitedSitePagesAreRemembered() {
    ActivityController<MainActivity> app = launch();
    WebView view = WebViewHost.webView(app);
    // A finished site page and a visited-history update are both saved. The second is stored
    // exactly as given, not rewritten onto SITE.
    client(app).onPageFinished(view, SITE + "/meet/a");
    assertEquals(SITE + "/meet/a", lastUrl());
    client(app).doUpdateVisitedHistory(view, "https://callroom.example/meet/b", false);
    assertEquals("https://callroom.example/meet/b", lastUrl());
  }

  // Job 7
  @Test
  public void mainFrameFailureIsRecordedAndTheStubEndsTheCall() throws Exception {
    callWithMicrophone();
    ActivityController<MainActivity> app = launch();
    WebView view = WebViewHost.webView(app);
    // A host-lookup failure on the main frame loads the stub.
    client(app).onReceivedError(view, request(SITE + "/meet/f", true), error(WebViewClient.ERROR_HOST_LOOKUP));
    assertEquals(STUB, loaded(app));
    // Only when the stub page starts are stubVisible set, the call service stopped and the audio
    // mode reset to normal.
    client(app).onPageStarted(view, STUB, null);
    assertTrue(NetGuard.stubVisible);
    assertNotNull(shadowOf(context).getNextStoppedService());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    // Finishing the stub page is expected to clear the WebView's back history.
    client(app).onPageFinished(view, STUB);
    assertTrue(shadowOf(view).wasClearHistoryCalled());
    // The stub's state command reports reason "network", the WebView error code as status, and the
    // address that failed.
    JSONObject state = send(app, "{\"id\":1,\"cmd\":\"state\"}");
    assertEquals("network", state.getString("reason"));
    assertEquals(WebViewClient.ERROR_HOST_LOOKUP, state.getInt("status"));
    assertEquals(SITE + "/meet/f", state.getString("failedUrl"));
  }

  // Job 8
  @Test
  public void stubStateTellsWhatFailed() throws Exception {
    ActivityController<MainActivity> app = WebViewHost.launch(view("https://web.callroom.example/meet/r"));
    // A 503 on the main frame also loads the stub, this time with reason "http".
    client(app).onReceivedHttpError(WebViewHost.webView(app), request(SITE + "/meet/r", true), response(503));
    assertEquals(STUB, loaded(app));
    JSONObject state = send(app, "{\"id\":7,\"cmd\":\"state\"}");
    assertEquals(7, state.getInt("id"));
    // lastUrl holds the page saved when the link opened at launch, not the stub.
    assertEquals(SITE + "/meet/r", state.getString("lastUrl"));
    assertEquals(SITE + "/meet/r", state.getString("failedUrl"));
    assertEquals("http", state.getString("reason"));
    assertEquals(503, state.getInt("status"));
  }

  // Job 9
  @Test
  public void stubProbeRepliesOnTheMainThread() throws Exception {
    context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // The probe-fail extra makes the probe answer ok=false with status -1 without any network
    // call.
    JSONObject reply = send(WebViewHost.launch(testLink()), "{\"id\":4,\"cmd\":\"probe\"}");
    assertEquals(4, reply.getInt("id"));
    assertFalse(reply.getBoolean("ok"));
    assertEquals(-1, reply.getInt("status"));
  }

  @Test
  public void onlyMeetingLinksBecomeSiteAddresses() {
    // A custom-scheme link with no path still maps to SITE/meet.
    assertEquals(SITE + "/meet", MainActivity.toSiteUrl(Uri.parse("ru-meet://lobby")));
    // The site's host with no path also maps to /meet and keeps the query.
    assertEquals(SITE + "/meet?pin=1", MainActivity.toSiteUrl(Uri.parse("https://web.callroom.example?pin=1")));
    // Plain http, another host and a null uri all give null.
    assertNull(MainActivity.toSiteUrl(Uri.parse("http://web.callroom.example/meet/a")));
    assertNull(MainActivity.toSiteUrl(Uri.parse("https://evil.example/meet/a")));
    assertNull(MainActivity.toSiteUrl(null));
  }

  @Test
  public void releaseBuildsIgnoreTheTestLink() {
    // Without the debuggable flag the extras are ignored: SITE loads and test mode stays off.
    ActivityController<MainActivity> app = WebViewHost.launch(testLink());
    assertEquals(SITE, loaded(app));
    assertFalse(NetGuard.testMode);
  }

  @Test
  public void onlySitePagesOutsideAFailureAreRemembered() {
    ActivityController<MainActivity> app = launch();
    WebView view = WebViewHost.webView(app);
    WebViewClient client = client(app);
    // None of these is saved: http, another host, and the stub itself.
    client.onPageFinished(view, "http://web.callroom.example/meet/a");
    client.onPageFinished(view, "https://evil.example/meet/a");
    client.onPageFinished(view, STUB);
    // After a main-frame failure, finishing or visiting site pages still saves nothing.
    client.onReceivedError(view, request(SITE + "/meet/f", true), error(WebViewClient.ERROR_CONNECT));
    client.onPageFinished(view, SITE + "/meet/f");
    client.doUpdateVisitedHistory(view, SITE + "/meet/g", false);
    assertNull(lastUrl());
    // Saving resumes only once a site page starts loading again.
    client.onPageStarted(view, SITE + "/meet/f", null);
    client.doUpdateVisitedHistory(view, SITE + "/meet/f", false);
    assertEquals(SITE + "/meet/f", lastUrl());
  }

  @Test
  public void clientErrorsAndSubframeFailuresShowNoStub() throws Exception {
    ActivityController<MainActivity> app = launch();
    WebView view = WebViewHost.webView(app);
    // A 404 on the main frame, and any failure in a subframe, leave the page in place and record
    // no failure.
    client(app).onReceivedHttpError(view, request(SITE + "/meet/x", true), response(404));
    client(app).onReceivedHttpError(view, request(SITE + "/frame", false), response(500));
    client(app).onReceivedError(view, request(SITE + "/frame", false), error(WebViewClient.ERROR_CONNECT));
    assertEquals(SITE, loaded(app));
    JSONObject state = send(app, "{\"id\":2,\"cmd\":\"state\"}");
    assertFalse(state.has("reason"));
    assertFalse(state.has("failedUrl"));
  }

  @Test
  public void probeIsOkOnlyWhileTheUpEndpointAnswers() throws Exception {
    ActivityController<MainActivity> app = launch();
    // Runs UpServer in a separate JVM from its source file, with output and errors merged.
    Process up = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpServer.java")
      .redirectErrorStream(true).start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(up.getInputStream()));
      // Blocks until the server prints its ready line, so the probe doesn't race its start-up.
      while (!out.readLine().startsWith("listening")) {}
      JSONObject reply = send(app, "{\"id\":5,\"cmd\":\"probe\"}");
      // While the endpoint answers, the probe reports ok with the HTTP status 200.
      assertTrue(reply.getBoolean("ok"));
      assertEquals(200, reply.getInt("status"));
    } finally {
      up.destroy();
      // Waiting for the process to exit makes sure the endpoint is gone before the next probe.
      up.waitFor();
    }
    JSONObject reply = send(app, "{\"id\":6,\"cmd\":\"probe\"}");
    assertFalse(reply.getBoolean("ok"));
    // With no server the probe gives status 0, unlike the -1 of a forced failure.
    assertEquals(0, reply.getInt("status"));
  }

  @Test
  public void noRecordPermissionNoService() {
    // A call mode without RECORD_AUDIO never starts the service, even when the activity pauses.
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    launch().pause();
    assertNull(shadowOf(context).getNextStartedService());
  }

  @Test
  public void refusedForegroundStopsTheServiceAndAllowsARetry() {
    callWithMicrophone();
    ActivityController<MainActivity> app = launch();
    ServiceController<CallService> call = Robolectric.buildService(CallService.class, shadowOf(context).getNextStartedService()).create();
    // Makes startForeground throw, as the platform can when foreground start is refused.
    shadowOf(call.get()).setThrowInStartForeground(new IllegalStateException("refused"));
    call.startCommand(0, 1);
    // The refused service stops itself, and a later pause can start it again.
    assertTrue(shadowOf(call.get()).isStoppedBySelf());
    app.pause();
    assertNotNull(shadowOf(context).getNextStartedService());
  }

  private static ActivityController<MainActivity> launch() {
    return WebViewHost.launch(new Intent(Intent.ACTION_MAIN));
  }

  private void callWithMicrophone() {
    shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
  }

  private static Intent view(String link) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
  }

  private static Intent testLink() {
    return new Intent(Intent.ACTION_MAIN).putExtra("lornerix_test_url", SITE + "/meet/t")
      .putExtra("lornerix_test_probe_fail", true);
  }

  /**
   * Idles the main looper first so loads posted by the app are applied before reading.
   */
  private static String loaded(ActivityController<MainActivity> app) {
    shadowOf(getMainLooper()).idle();
    return shadowOf(WebViewHost.webView(app)).getLastLoadedUrl();
  }

  private static WebViewClient client(ActivityController<MainActivity> app) {
    return shadowOf(WebViewHost.webView(app)).getWebViewClient();
  }

  private String lastUrl() {
    // Reads the app's saved last page; null when nothing has been stored.
    return context.getSharedPreferences("ru-meet-net", 0).getString("lastUrl", null);
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // getUrl answers the parsed address and any other method called answers mainFrame. That suits
    // isForMainFrame and other boolean getters, but a method of another return type would fail.
    return (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
      (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  private static WebResourceError error(int code) {
    return new WebResourceError() {
      @Override
      public int getErrorCode() {
        return code;
      }

      @Override
      public CharSequence getDescription() {
        return "net::ERR";
      }
    };
  }

  private static WebResourceResponse response(int status) {
    // A response with the given status and no headers or body.
    return new WebResourceResponse("text/html", "utf-8", status, "status", null, null);
  }

  // Delivers a message from the stub page as the WebView does and waits for NetGuard's reply.
  private static JSONObject send(ActivityController<MainActivity> app, String message) throws Exception {
    List<String> replies = new ArrayList<>();
    JavaScriptReplyProxy page = new JavaScriptReplyProxy() {
      @Override
      public void postMessage(String reply) {
        // Fails the test if NetGuard replies from a thread other than the main one.
        assertSame(getMainLooper(), Looper.myLooper());
        replies.add(reply);
      }

      @Override
      public void postMessage(byte[] reply) {}
    };
    // Posts as a main-frame message from the localhost origin to the listener the app registered
    // under that name.
    WebViewHost.listeners.get("LorneRixNative")
      .onPostMessage(WebViewHost.webView(app), new WebMessageCompat(message), Uri.parse("https://localhost"), true, page);
    // Up to 2000 rounds of idling plus 10 ms sleep, about 20 seconds, let a reply made on another
    // thread reach the main looper.
    for (int i = 0; i < 2000 && replies.isEmpty(); i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(10);
    }
    // With no reply, get(0) throws and fails the test; only the first reply is parsed.
    return new JSONObject(replies.get(0));
  }
}
