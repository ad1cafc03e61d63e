/*
 * Tests PrayerReceiver by taking the alarms that PrayerAlarms arms and handing their saved intents
 * straight to a new receiver at a chosen lateness. setUp stores a config (voice adhan-02, prayer 1
 * silent, morning dhikr on, evening off) and the 30-day schedule with the matching source, so each
 * test starts from the same armed alarms. The tests check which notification is posted under which
 * id, whether the adhan service is started, how late deliveries are dropped, and that slots are
 * rearmed.
 */
package app.dormero.quran;

import static app.dormero.quran.MainActivityTest.HOUR;
import static app.dormero.quran.MainActivityTest.NOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PrayerReceiverTest {
  private static final long MINUTE = 60_000L;
  private Application app;
  private AlarmManager alarms;
  private NotificationManager notifications;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    alarms = app.getSystemService(AlarmManager.class);
    notifications = app.getSystemService(NotificationManager.class);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    SystemClock.setCurrentTimeMillis(NOW);
    // No lead is given, so the before-prayer alarms come ten minutes ahead, as the tests below
    // confirm.
    PrayerAlarms.storeConfig(app, "{\"enabled\":true,\"source\":\"مكة\",\"voice\":\"adhan-02\","
        + "\"silentPrayers\":[false,true],\"morningAt\":600,\"evening\":false}");
    assertTrue(PrayerAlarms.storeSchedule(app, MainActivityTest.schedule("مكة")));
  }

  /** The armed alarm of a slot: 0-4 adhan, 5-9 before-prayer, 10 morning. */
  private ScheduledAlarm armed(int slot) {
    for (var alarm : shadowOf(alarms).getScheduledAlarms()) {
      // A slot's alarm is known by its data URI prefix "quran-alarm:<slot>:"; the trailing colon
      // keeps slot 1 from matching slot 10.
      var data = shadowOf(alarm.operation).getSavedIntent().getData();
      if (data != null && data.toString().startsWith("quran-alarm:" + slot + ":")) return alarm;
    }
    return null;
  }

  /** Fires the alarm the given time after its trigger: it leaves the alarm manager and reaches the receiver. */
  private Intent deliver(ScheduledAlarm alarm, long late) {
    // The alarm is cancelled first, as a fired alarm leaves the manager, so any alarm the receiver
    // arms for the slot is the only one that armed() can find.
    alarms.cancel(alarm.operation);
    // Moves the clock to the trigger time plus the lateness, so the receiver sees how late it is.
    SystemClock.setCurrentTimeMillis(alarm.triggerAtTime + late);
    Intent intent = shadowOf(alarm.operation).getSavedIntent();
    new PrayerReceiver().onReceive(app, intent);
    return intent;
  }

  private Notification posted(int id) {
    return shadowOf(notifications).getNotification(id);
  }

  private static int adhanId(int prayer, long at) {
    // For at = NOW + HOUR: 29,956,920 minutes, below the modulus, times 8 gives 239,655,360, and
    // adding 5000 + 0 gives 239,660,360 for prayer 0.
    return 5000 + prayer + (int) ((at / MINUTE) % 250_000_000L) * 8;
  }

  @Test
  public void adhanAlarmPostsOnceStartsTheVoiceAndArmsTheNextDay() {
    long at = armed(0).triggerAtTime;
    assertEquals(NOW + HOUR, at);
    // 30 seconds late is still inside the adhan's one minute of grace.
    Intent intent = deliver(armed(0), 30_000);
    Notification adhan = posted(adhanId(0, at));
    assertEquals(PrayerNotifications.SOUND_CHANNEL, adhan.getChannelId());
    assertEquals(app.getString(R.string.adhan_title, "الفجر"), adhan.extras.getString(Notification.EXTRA_TITLE));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
    assertEquals("adhan-02", started.getStringExtra("voice"));
    assertFalse(started.getBooleanExtra("preview", true));

    // Delivering the same intent again posts nothing and starts no service, and slot 0 has already
    // moved a day on.
    notifications.cancelAll();
    new PrayerReceiver().onReceive(app, intent);
    assertEquals(0, shadowOf(notifications).size());
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(at + 24 * HOUR, armed(0).triggerAtTime);
  }

  @Test
  public void silentPrayerAndBeforeReminder() {
    // Prayer 1 is silent: it posts on the silent channel and starts no playback.
    var silent = armed(1);
    deliver(silent, 0);
    Notification adhan = posted(adhanId(1, silent.triggerAtTime));
    assertEquals(PrayerNotifications.SILENT_CHANNEL, adhan.getChannelId());
    assertEquals(app.getString(R.string.adhan_silent_body), adhan.extras.getString(Notification.EXTRA_TEXT));
    assertNull(shadowOf(app).getNextStartedService());

    // Slot 7 is prayer 2's reminder: that prayer is at NOW + HOUR + 6 h, and the alarm is set ten
    // minutes before it.
    var before = armed(5 + 2);
    assertEquals(NOW + HOUR + 6 * HOUR - 10 * MINUTE, before.triggerAtTime);
    deliver(before, 30_000);
    // Before-prayer reminders use id 411, and the minutes are written in Arabic-Indic digits.
    Notification reminder = posted(411);
    assertEquals(app.getString(R.string.before_title, "العصر"), reminder.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(app.getString(R.string.before_body, "١٠"), reminder.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void morningDhikrOpensItsRoute() {
    deliver(armed(10), 0);
    // The morning dhikr uses id 412, and tapping it opens its route.
    Notification dhikr = posted(412);
    assertEquals(app.getString(R.string.morning_reminder), dhikr.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("#dhikr/morning", shadowOf(dhikr.contentIntent).getSavedIntent().getStringExtra("quran_route"));
  }

  @Test
  public void lockScreenTestShowsThePreviewOnlyWithinItsMinute() {
    // The preview for prayer 3 is posted under 440 + 3 × 2 = 446 when it is 5 s late; a second
    // test delivered a full minute late posts nothing and starts nothing.
    assertEquals("scheduled", PrayerAlarms.scheduleTest(app, 3));
    deliver(shadowOf(alarms).peekNextScheduledAlarm(), 5_000);
    Notification preview = posted(440 + 3 * 2);
    assertEquals(app.getString(R.string.adhan_preview, "المغرب"), preview.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("preview", false));

    notifications.cancelAll();
    assertEquals("scheduled", PrayerAlarms.scheduleTest(app, 3));
    deliver(shadowOf(alarms).peekNextScheduledAlarm(), MINUTE);
    assertEquals(0, shadowOf(notifications).size());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void bootRearmsTheConfiguredAlarms() {
    // Clearing every alarm is what a reboot leaves behind.
    for (var alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
    assertNull(armed(0));
    new PrayerReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Five adhan, five before-prayer and the morning dhikr.
    assertEquals(11, shadowOf(alarms).getScheduledAlarms().size());
    assertEquals(NOW + HOUR, armed(0).triggerAtTime);
  }

  @Test
  public void lateStaleAndRoundedDeliveries() {
    // An adhan more than its one minute of grace late is dropped, and its slot moves on.
    var adhan = armed(0);
    // Exactly one minute late is already past the grace.
    deliver(adhan, MINUTE);
    assertNull(posted(adhanId(0, adhan.triggerAtTime)));
    assertEquals(adhan.triggerAtTime + 24 * HOUR, armed(0).triggerAtTime);

    // A before-prayer reminder counts its minutes up to the prayer, at least one.
    deliver(armed(5 + 1), 10 * MINUTE - 1);
    // Slot 6 fires ten minutes before its prayer; 10 min − 1 ms late leaves 1 ms, which still
    // counts as one minute.
    assertEquals(app.getString(R.string.before_body, "١"), posted(411).extras.getString(Notification.EXTRA_TEXT));
    // Once the prayer has come, the reminder is dropped.
    notifications.cancelAll();
    // Exactly ten minutes late is the prayer's own time, so the reminder is dropped.
    deliver(armed(5 + 2), 10 * MINUTE);
    assertNull(posted(411));

    // A reminder armed for another lead no longer matches the config.
    var before = armed(5 + 3);
    // The lead is now 15, so a reminder armed for a 10-minute lead is dropped.
    PrayerAlarms.storeConfig(app, "{\"enabled\":true,\"source\":\"مكة\",\"lead\":15,\"morningAt\":600}");
    deliver(before, 0);
    assertNull(posted(411));

    // Dhikr keeps three hours of grace.
    deliver(armed(10), 3 * HOUR - 1);
    assertNotNull(posted(412));
  }
}
