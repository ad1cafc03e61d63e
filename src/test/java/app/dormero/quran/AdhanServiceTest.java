/*
 * Tests the adhan playback service under Robolectric. Each test asks AdhanService.start to launch
 * the service, then builds the service from the intent Robolectric recorded and feeds it start
 * commands by hand. The tests check the foreground notification, the shadow media player's state
 * and the audio focus request. setUp grants notification permission, gives every media source a
 * playable length, and records each player the service creates so that tests can read them in
 * creation order.
 */
package app.dormero.quran;

import static app.dormero.quran.MainActivityTest.NOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {
  private Application app;
  private final List<MediaPlayer> players = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Every data source reports a 90-second duration with no preparation delay, so a shadow player
    // can be prepared and started at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(90_000, 0));
    // The list keeps growing through a test, so players.get(1) is the player of the second
    // playback.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  /** Starts the service as AdhanService.start asks Android to. */
  static ServiceController<AdhanService> start(Application app, int id, int prayer, String voice) {
    // Robolectric only records the requested start, so the service is built from that recorded
    // intent and given its first command with start id 1; start must return true or nothing was
    // queued.
    assertTrue(AdhanService.start(app, id, prayer, NOW, voice, false));
    return Robolectric.buildService(AdhanService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
  }

  private Notification posted(int id) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  @Test
  public void playsTheVoiceInTheForegroundUntilStop() {
    var controller = start(app, 5001, 0, "adhan-02");
    var service = shadowOf(controller.get());
    assertEquals(5001, service.getLastForegroundNotificationId());
    Notification playing = service.getLastForegroundNotification();
    assertEquals(app.getString(R.string.stop_adhan), playing.actions[0].title.toString());
    MediaPlayer player = players.get(0);
    assertEquals(R.raw.adhan_02, shadowOf(player).getSourceResId());
    assertEquals(State.STARTED, shadowOf(player).getState());
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);

    // Replays the saved intent of the stop action as command 2, as a tap on the notification
    // button would.
    controller.withIntent(shadowOf(playing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(service.isStoppedBySelf());
    assertEquals(State.END, shadowOf(player).getState());
    // After the stop, the same id is reposted with no actions and with the plain adhan body.
    assertNull(posted(5001).actions);
    assertEquals(app.getString(R.string.adhan_body), posted(5001).extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void previewsNeverInterruptAScheduledAdhanWhileFocusLossAndCompletionEndIt() {
    var controller = start(app, 5001, 0, "adhan-01");
    // A preview of prayer 3 under id 446, and then stopPreview, reach the service that is already
    // playing, yet no second player is made and the first keeps playing.
    assertTrue(AdhanService.start(app, 446, 3, NOW, "adhan-02", true));
    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    AdhanService.stopPreview(app);
    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
    assertEquals(1, players.size());
    assertEquals(State.STARTED, shadowOf(players.get(0)).getState());

    // A transient focus loss, sent through the listener of the last focus request, ends the player
    // and stops the service.
    shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
        .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertEquals(State.END, shadowOf(players.get(0)).getState());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());

    // A fresh run checks that natural completion also ends playback and stops the service.
    var next = start(app, 5009, 1, "adhan-01");
    shadowOf(players.get(1)).invokeCompletionListener();
    assertEquals(State.END, shadowOf(players.get(1)).getState());
    assertTrue(shadowOf(next.get()).isStoppedBySelf());
  }

  @Test
  public void aVoiceWithoutRecordingPostsMissingRecording() {
    // "nafees" is neither bundled nor downloaded here, so the service stops itself and leaves the
    // missing-recording text under its id.
    var controller = start(app, 5002, 1, "nafees");
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertEquals(app.getString(R.string.adhan_missing_recording), posted(5002).extras.getString(Notification.EXTRA_TEXT));
  }
}
