/*
 * Foreground service that plays an adhan, or a preview, under transient alarm audio focus. A play
 * intent releases any current playback and records the notification id, prayer, time and preview
 * flag. It then enters the foreground with a playing notification, gains focus and starts a player
 * from AdhanAudio. Completion, error, focus loss, stop intents and destruction all end in
 * clearPlayback, which releases player and focus and reposts the notification in its finished
 * state with a flag saying whether the recording is still available.
 */
package app.dormero.quran;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public final class AdhanService extends Service {
  static final String STOP = "app.dormero.quran.STOP_ADHAN";
  private static final String STOP_PREVIEW = "app.dormero.quran.STOP_PREVIEW";

  /**
   * notificationId 0 means nothing is tracked; otherwise it is also the foreground notification
   * id.
   */
  private int notificationId, prayer, focusGeneration;
  private long scheduledAt;
  private boolean preview, foreground;
  private AudioManager audio;
  private AudioFocusRequest focus;
  private MediaPlayer player;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Returns false when adhanAllowed refuses or when the platform rejects a foreground-service
   * start.
   */
  static boolean start(
      Context context, int id, int prayer, long at, String voice, boolean preview) {
    if (!PrayerNotifications.adhanAllowed(context, false)) return false;
    Intent intent =
        new Intent(context, AdhanService.class)
            .putExtra("id", id)
            .putExtra("prayer", prayer)
            .putExtra("at", at)
            .putExtra("voice", voice)
            .putExtra("preview", preview);
    try {
      context.startForegroundService(intent);
      return true;
    } catch (IllegalStateException | SecurityException error) {
      Log.w("QuranAdhan", "Unable to start playback service", error);
      return false;
    }
  }

  static void stopPreview(Context context) {
    try {
      context.startService(new Intent(context, AdhanService.class).setAction(STOP_PREVIEW));
    } catch (IllegalStateException | SecurityException ignored) {
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && STOP_PREVIEW.equals(intent.getAction())) {
      // Ends only idle or preview playback, so a preview stop cannot cut off a real adhan.
      if (notificationId == 0 || preview) finishAudio();
      return START_NOT_STICKY;
    }
    if (intent != null && !STOP.equals(intent.getAction())) {
      boolean requestedPreview = intent.getBooleanExtra("preview", false);
      // A preview is dropped while a real adhan plays, but a real adhan does replace a preview.
      if (requestedPreview && notificationId != 0 && !preview) return START_NOT_STICKY;
      clearPlayback(true);
      notificationId = intent.getIntExtra("id", 0);
      prayer = intent.getIntExtra("prayer", -1);
      scheduledAt = intent.getLongExtra("at", 0);
      preview = requestedPreview;
      String voice = intent.getStringExtra("voice");
      // The id is zeroed before finishAudio so no finished notification is posted for an invalid
      // request.
      if (notificationId <= 0 || !PrayerAlarms.validPrayer(prayer)) {
        notificationId = 0;
        finishAudio();
        return START_NOT_STICKY;
      }
      try {
        startForeground(
            notificationId,
            PrayerNotifications.adhan(
                this, notificationId, prayer, scheduledAt, preview, false, true, true));
        foreground = true;
        if (!PrayerNotifications.adhanAllowed(this, false)) {
          finishAudio();
          return START_NOT_STICKY;
        }
        AudioAttributes attributes =
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        audio = getSystemService(AudioManager.class);
        // clearPlayback increments focusGeneration, so a listener left over from an abandoned
        // request sees a mismatch and does nothing.
        int generation = focusGeneration;
        focus =
            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(
                    change -> {
                      if (change < 0 && generation == focusGeneration) finishAudio();
                    })
                .build();
        if (audio == null || audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          finishAudio();
          return START_NOT_STICKY;
        }
        player = AdhanAudio.createPlayer(this, voice, attributes);
        if (player == null) {
          // A null player means the voice is missing, so the finished notification marks it
          // unavailable.
          clearPlayback(false);
          stopSelf();
          return START_NOT_STICKY;
        }
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(
            completed -> {
              // Comparing with the field ignores callbacks from a player that has already been
              // replaced.
              if (player == completed) finishAudio();
            });
        player.setOnErrorListener(
            (failedPlayer, what, extra) -> {
              if (player == failedPlayer) finishAudio();
              // Returning true marks the error as handled, so no completion callback follows.
              return true;
            });
        player.start();
        if (Log.isLoggable("QuranAdhan", Log.DEBUG)) {
          Log.d("QuranAdhan", "Playing " + voice + " durationMs=" + player.getDuration());
        }
      } catch (IOException | RuntimeException error) {
        Log.w("QuranAdhan", "Unable to play the selected recording", error);
        // Availability is rechecked because createPlayer may have just deleted a broken cached
        // file.
        clearPlayback(AdhanAudio.available(this, voice));
        stopSelf();
        return START_NOT_STICKY;
      }
    } else {
      // Any intent whose action is not STOP takes the play branch, so this branch handles STOP or
      // a null intent. It ends playback when nothing is tracked, when the intent is null, or when
      // its id matches the current notification.
      if (notificationId == 0 || intent == null || intent.getIntExtra("id", 0) == notificationId) {
        finishAudio();
      }
    }
    return START_NOT_STICKY;
  }

  private void finishAudio() {
    clearPlayback(true);
    stopSelf();
  }

  private void clearPlayback(boolean available) {
    focusGeneration++;
    if (player != null) {
      player.release();
      player = null;
    }
    if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
    focus = null;
    if (foreground) {
      // DETACH leaves the notification shown so the post below updates it in place.
      stopForeground(STOP_FOREGROUND_DETACH);
      foreground = false;
    }
    if (notificationId != 0) {
      PrayerNotifications.post(
          this,
          notificationId,
          PrayerNotifications.adhan(
              this, notificationId, prayer, scheduledAt, preview, false,
              available, false));
      notificationId = 0;
    }
  }

  @Override
  public void onDestroy() {
    clearPlayback(true);
    super.onDestroy();
  }
}
