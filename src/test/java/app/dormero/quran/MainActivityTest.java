package app.dormero.quran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void notificationRouteOpensAndMovesThePage() {
    var context = RuntimeEnvironment.getApplication();
    PendingIntent tap = PrayerNotifications.open(context, "#dhikr/evening", 413);
    Intent intent = shadowOf(tap).getSavedIntent();
    var controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    WebView page = (WebView) shadowOf(controller.get()).getContentView();
    assertEquals("file:///android_asset/index.html#dhikr/evening", shadowOf(page).getLastLoadedUrl());
    controller.newIntent(new Intent(intent).putExtra("quran_route", "#prayer"));
    assertEquals("file:///android_asset/index.html#prayer", shadowOf(page).getLastLoadedUrl());
  }
}
