package app.dormero.quran;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: the bundled page in a WebView, opened at the route of the quran_route extra
 * that notifications carry. The page reaches the reminder code through the "Quran" bridge and
 * gets messages back through its receive(kind, payload).
 */
public final class MainActivity extends Activity {
  private static final String PAGE = "file:///android_asset/index.html";

  private WebView page;
  private LocationLookup location;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PrayerNotifications.createChannels(this);
    PrayerAlarms.refresh(this);
    location = new LocationLookup(this, this::send);
    page = new WebView(this);
    page.getSettings().setJavaScriptEnabled(true);
    page.addJavascriptInterface(new Bridge(), "Quran");
    setContentView(page);
    open(getIntent());
    if (savedInstanceState == null) askPermissions();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    open(intent);
  }

  @Override
  protected void onDestroy() {
    location.cancel();
    super.onDestroy();
  }

  private void open(Intent intent) {
    String route = intent.getStringExtra("quran_route");
    // Only a fragment of the bundled page is taken from the intent.
    page.loadUrl(PAGE + (route != null && route.startsWith("#") ? route : ""));
  }

  private void send(String kind, JSONObject payload) {
    String call = "receive(" + JSONObject.quote(kind) + "," + payload + ")";
    runOnUiThread(() -> page.evaluateJavascript(call, null));
  }

  /** On a new start, asks for the location and notification permissions that are missing. */
  private void askPermissions() {
    var missing = new ArrayList<String>();
    if (!location.permissionGranted()) {
      missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
      missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    boolean notifications = Build.VERSION.SDK_INT >= 33
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED;
    if (notifications) missing.add(Manifest.permission.POST_NOTIFICATIONS);
    if (missing.isEmpty()) return;
    int message = !notifications ? R.string.setup_location
        : missing.size() == 1 ? R.string.setup_notifications : R.string.setup_both_permissions;
    new AlertDialog.Builder(this)
        .setTitle(R.string.setup_title)
        .setMessage(message)
        .setPositiveButton(R.string.setup_continue,
            (dialog, which) -> requestPermissions(missing.toArray(new String[0]), 1))
        .setNegativeButton(R.string.setup_later, null)
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    // Notification permission decides which alarms are armed.
    PrayerAlarms.refresh(this);
  }

  /** The page's calls, which the WebView makes on its bridge thread. */
  final class Bridge {
    @JavascriptInterface
    public String config() {
      return PrayerAlarms.config(MainActivity.this).toString();
    }

    @JavascriptInterface
    public void storeConfig(String value) {
      PrayerAlarms.storeConfig(MainActivity.this, value);
    }

    @JavascriptInterface
    public boolean storeSchedule(String value) {
      return PrayerAlarms.storeSchedule(MainActivity.this, value);
    }

    @JavascriptInterface
    public String scheduleKey() {
      return PrayerAlarms.scheduleKey(MainActivity.this);
    }

    @JavascriptInterface
    public String status() throws JSONException {
      var result = new JSONObject().put("voices", AdhanAudio.availableVoices(MainActivity.this));
      PrayerAlarms.addStatus(MainActivity.this, result);
      return result.toString();
    }

    @JavascriptInterface
    public String testAdhan(int prayer) {
      return PrayerAlarms.scheduleTest(MainActivity.this, prayer);
    }

    /** False for a voice that is not downloadable; otherwise the outcome comes as a message. */
    @JavascriptInterface
    public boolean download(String id) {
      if (!AdhanAudio.downloadable(id)) return false;
      new Thread(() -> {
            boolean done;
            try {
              AdhanAudio.download(MainActivity.this, id);
              done = true;
            } catch (IOException error) {
              done = false;
            }
            send("download", new JSONObject(Map.of("id", id, "ok", done)));
          }, "quran-voice-download")
          .start();
      return true;
    }

    @JavascriptInterface
    public void locate() {
      runOnUiThread(location::start);
    }
  }
}
