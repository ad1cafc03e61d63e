/*
 * Tests MainActivity and its "Quran" bridge under Robolectric: routes from notification intents,
 * the permission setup dialog, storing settings and schedules, the alarms and status that follow,
 * the lock-screen test adhan, and the two-step location messages. The clock constants and the
 * page, bridge, schedule and message helpers are static because the other test classes reuse them.
 * setUp fixes the clock at NOW and allows exact alarms, so trigger times can be compared with
 * exact numbers.
 */
package app.dormero.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * One hour in milliseconds.
   */
  static final long HOUR = 3_600_000L;
  /** The app's clock, 2026-12-16 09:00 UTC; robolectric.properties instruments the app's classes to read it. */
  static final long NOW = 1_797_411_600_000L;
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Without this, exact alarms could not be armed and the alarm counts below would differ.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    SystemClock.setCurrentTimeMillis(NOW);
  }

  private void grantAll() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * The activity sets the WebView it created as its content view, so the page is read back from
   * the shadow activity.
   */
  static WebView page(ActivityController<MainActivity> controller) {
    return (WebView) shadowOf(controller.get()).getContentView();
  }

  static MainActivity.Bridge bridge(ActivityController<MainActivity> controller) {
    // The bridge object is the one registered on the WebView under the name "Quran".
    return (MainActivity.Bridge) shadowOf(page(controller)).getJavascriptInterface("Quran");
  }

  /** A version-2 schedule of 30 days, whose first prayer comes an hour from now. */
  static String schedule(String source) throws Exception {
    // Each entry is [epoch ms, prayer index]. A day's five prayers are three hours apart from NOW
    // + HOUR, and days are 24 hours apart, so day 1, prayer 2 falls at NOW + HOUR + 24 h + 6 h;
    // 150 entries in all.
    var times = new JSONArray();
    long first = NOW + HOUR;
    for (int day = 0; day < 30; day++) {
      for (int prayer = 0; prayer < 5; prayer++) {
        times.put(new JSONArray().put(first + day * 24 * HOUR + prayer * 3 * HOUR).put(prayer));
      }
    }
    return new JSONObject().put("version", 2).put("key", "week-1").put("source", source)
        .put("times", times).toString();
  }

  @Test
  public void notificationRouteOpensAndMovesThePage() {
    // Builds the tap intent of a notification for request code 413 and starts the activity from
    // its saved copy.
    PendingIntent tap = PrayerNotifications.open(app, "#dhikr/evening", 413);
    Intent intent = shadowOf(tap).getSavedIntent();
    var controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // onCreate made four notification channels.
    assertEquals(4, shadowOf(app.getSystemService(NotificationManager.class)).getNotificationChannels().size());
    assertEquals("file:///android_asset/index.html#dhikr/evening", shadowOf(page(controller)).getLastLoadedUrl());
    // A new intent reaches the running activity, which reloads the page at the new fragment.
    controller.newIntent(new Intent(intent).putExtra("quran_route", "#prayer"));
    assertEquals("file:///android_asset/index.html#prayer", shadowOf(page(controller)).getLastLoadedUrl());
  }

  @Test
  public void setupDialogAsksForTheMissingPermissions() {
    // With no permission granted, the first start shows the dialog with the message for both
    // permissions.
    var controller = Robolectric.buildActivity(MainActivity.class).setup();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.setup_both_permissions), shadowOf(dialog).getMessage().toString());
    // Continue requests coarse location, fine location and notifications, in that order.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS),
        List.of(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));

    // Coarse location alone counts as granted, so the next start lists only notifications and
    // chooses the single-permission message.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    Robolectric.buildActivity(MainActivity.class).setup();
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.setup_notifications), shadowOf(dialog).getMessage().toString());
    // Later closes the dialog and requests nothing.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void settingsAndScheduleArmTheAlarmsThatStatusReports() throws Exception {
    grantAll();
    var bridge = bridge(Robolectric.buildActivity(MainActivity.class).setup());
    // Lead of 15 minutes, with the morning and evening dhikr off, so only the prayer alarms are
    // armed.
    bridge.storeConfig("{\"enabled\":true,\"source\":\"مكة\",\"lead\":15,\"morning\":false,\"evening\":false}");
    assertEquals("مكة", new JSONObject(bridge.config()).getString("source"));
    // A schedule whose source differs from the config's source is refused; the matching one is
    // stored, and its key is reported.
    assertFalse(bridge.storeSchedule(schedule("المدينة")));
    assertTrue(bridge.storeSchedule(schedule("مكة")));
    assertEquals("week-1", bridge.scheduleKey());

    long first = NOW + HOUR;
    var alarms = shadowOf(app.getSystemService(AlarmManager.class));
    // Five adhan alarm clocks and five before-prayer alarms.
    assertEquals(10, alarms.getScheduledAlarms().size());
    // The earliest alarm is the first before-prayer alarm: NOW + 3,600,000 − 900,000 ms, 15
    // minutes ahead of prayer 0.
    assertEquals(first - 15 * 60_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    var status = new JSONObject(bridge.status());
    assertEquals(first, status.getJSONObject("nextAdhan").getLong("at"));
    assertEquals(0, status.getJSONObject("nextAdhan").getInt("prayer"));
    assertEquals(first - 15 * 60_000, status.getJSONObject("nextBefore").getLong("at"));
    assertEquals("مكة", status.getString("scheduleSource"));
    // With nothing downloaded, only the three bundled voices are listed.
    assertEquals("[\"adhan-01\",\"adhan-02\",\"mohammad-diab-eid\"]", status.getJSONArray("voices").toString());

    // Turning the adhan off stops a playing adhan.
    bridge.storeConfig("{\"enabled\":true,\"source\":\"مكة\",\"adhan\":false}");
    // The stop request for AdhanService is recorded even when nothing is playing.
    assertEquals(AdhanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void lockScreenTestIsScheduledOnlyWithNotifications() {
    grantAll();
    var bridge = bridge(Robolectric.buildActivity(MainActivity.class).setup());
    // Read from the same shadow clock that the app reads.
    long now = ShadowSystem.currentTimeMillis();
    assertEquals("scheduled", bridge.testAdhan(2));
    var alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    // The test alarm fires 20 seconds from now and carries the TEST action.
    assertEquals(now + 20_000, alarm.triggerAtTime);
    assertEquals(PrayerAlarms.TEST, shadowOf(alarm.operation).getSavedIntent().getAction());
    // Prayer index 5 is outside the five prayers, so no alarm is armed; after notification
    // permission is denied, the answer names that cause instead.
    assertEquals("unavailable", bridge.testAdhan(5));
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("notifications", bridge.testAdhan(2));
  }

  /** Holds the city lookup's listener, so that the test answers it after the position. */
  @Implements(Geocoder.class)
  public static class HeldGeocoder {
    /**
     * Static so that the test can answer the lookup after the shadow has taken it.
     */
    static Geocoder.GeocodeListener held;

    @Implementation
    protected static boolean isPresent() {
      // Reports a geocoder, so the activity goes on to ask it for the city.
      return true;
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int max, Geocoder.GeocodeListener listener) {
      // Never answers by itself; the listener waits here for the test.
      held = listener;
    }
  }

  @Test
  @Config(shadows = HeldGeocoder.class)
  public void locateSendsThePositionThenTheCity() throws Exception {
    grantAll();
    var controller = Robolectric.buildActivity(MainActivity.class).setup();
    var page = shadowOf(page(controller));
    bridge(controller).locate();
    // The first message comes at once, before any fix arrives.
    assertEquals("receive(\"locationStatus\",{\"code\":\"searching\"})", page.getLastEvaluatedJavascript());

    var fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(21.422487);
    fix.setLongitude(39.826206);
    fix.setAccuracy(12);
    fix.setTime(NOW);
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    // The fix reaches the activity only when the main looper runs.
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();
    var position = message(page.getLastEvaluatedJavascript(), "location");
    // Coordinates come rounded to four decimals (21.422487 to 21.4225, 39.826206 to 39.8262), and
    // the name stays empty until the city is known.
    assertEquals(21.4225, position.getDouble("lat"), 0);
    assertEquals(39.8262, position.getDouble("lng"), 0);
    assertEquals(12, position.getInt("accuracy"));
    assertEquals("", position.getString("name"));

    var address = new Address(Locale.forLanguageTag("ar"));
    address.setLocality("مكة المكرمة");
    // Answering the held listener sends a second location message, this time carrying the
    // locality.
    HeldGeocoder.held.onGeocode(List.of(address));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("مكة المكرمة", message(page.getLastEvaluatedJavascript(), "location").getString("name"));
  }

  @Test
  public void locateWithoutPermissionSaysSo() {
    // No location permission was granted, so locate replies with a permission status instead of
    // searching.
    var controller = Robolectric.buildActivity(MainActivity.class).setup();
    bridge(controller).locate();
    assertEquals("receive(\"locationStatus\",{\"code\":\"permission\"})",
        shadowOf(page(controller)).getLastEvaluatedJavascript());
  }

  /** The payload of a receive(kind, payload) call that the page was given. */
  static JSONObject message(String call, String kind) throws Exception {
    // Strips the prefix and the closing parenthesis, leaving the JSON payload; on a mismatch, the
    // assertion message shows the whole call.
    String prefix = "receive(" + JSONObject.quote(kind) + ",";
    assertTrue(call, call.startsWith(prefix));
    return new JSONObject(call.substring(prefix.length(), call.length() - 1));
  }
}
