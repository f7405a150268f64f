/*
 * Keeps a foreground service with an ongoing notification and a partial wake lock alive while a
 * call is detected. The activity and the error-page handler drive it through the static start and
 * stop, which use the shared running flag to skip repeated requests. onStartCommand promotes the
 * service, picks its foreground types from granted permissions and schedules the watch runnable.
 * When isCallActive turns false, the watch stops the service, and onDestroy clears the timer, the
 * wake lock and the flag.
 */
package ru.lornerix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

// Foreground-сервис на время звонка в WebView (микрофон или камера).
// Раз в 5 секунд проверяет, идёт ли ещё звонок, и останавливается, когда он кончился.
public class CallService extends Service {

  private static final String CHANNEL = "call";
  private static final int NOTIFICATION_ID = 4201;
  /**
   * Set by start once the start request is accepted and again after promotion; cleared by stop,
   * onDestroy and a failed promotion.
   */
  private static volatile boolean running = false;

  private PowerManager.WakeLock wakeLock;
  private final Handler handler = new Handler(Looper.getMainLooper());

  // Пока стоит заглушка "потеряна связь", звонка нет — не держим.
  static boolean isCallActive(Context ctx) {
    // A visible stub outranks the audio state, so the service is released even while the audio
    // mode still says in-communication.
    if (NetGuard.stubVisible) return false;
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    if (am == null) return false;
    if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION) return true;
    try {
      // Any active recording configuration reported by AudioManager counts as a call; an exception
      // from the query counts as none.
      return !am.getActiveRecordingConfigurations().isEmpty();
    } catch (Exception e) {
      return false;
    }
  }

  private final Runnable watch = new Runnable() {
    @Override
    public void run() {
      if (!isCallActive(CallService.this)) {
        stopSelf();
        return;
      }
      handler.postDelayed(this, 5000);
    }
  };

  static void start(Context ctx) {
    if (running) return;
    // Without microphone permission nothing is started, even when only the camera is in use.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
    try {
      Intent intent = new Intent(ctx, CallService.class);
      ContextCompat.startForegroundService(ctx, intent);
      // Set only when the start call did not throw; a swallowed failure leaves running false, so
      // the activity's next poll tries again.
      running = true;
    } catch (Exception ignored) {
    }
  }

  static void stop(Context ctx) {
    if (!running) return;
    ctx.stopService(new Intent(ctx, CallService.class));
    // Cleared at once instead of waiting for onDestroy, so a following start is not skipped.
    running = false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    createChannel();

    Intent launch = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The launch intent carries no action or extras, so tapping the notification only brings the
    // activity back without loading a new page.
    PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification notification = new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_call)
      .setContentTitle("Идёт встреча")
      .setContentText("Нажмите, чтобы вернуться в ru-meet")
      .setContentIntent(pi)
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build();

    // Stays 0 below Android 11; above it, with only the microphone granted the type is MICROPHONE,
    // and with both it is the OR of MICROPHONE and CAMERA.
    int types = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      }
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
      }
    }

    try {
      ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, types);
    } catch (Exception e) {
      running = false;
      stopSelf();
      return START_NOT_STICKY;
    }
    running = true;

    if (wakeLock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ru-meet:call");
      // 4 * 60 * 60 * 1000 = 14,400,000 ms, so the lock expires by itself after four hours; later
      // starts of the same instance do not renew it.
      wakeLock.acquire(4 * 60 * 60 * 1000L);
    }

    // Removing first keeps a single watch chain when onStartCommand runs again on a live instance.
    handler.removeCallbacks(watch);
    handler.postDelayed(watch, 5000);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(watch);
    // The timed lock may already have expired, so it is released only while still held.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    running = false;
    super.onDestroy();
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL, "Встреча", NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("Показывается, пока вы во встрече");
    nm.createNotificationChannel(ch);
  }
}
