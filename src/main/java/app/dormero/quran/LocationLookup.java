/*
 * Finds the device position for an activity and reports it through Output as "location" and
 * "locationStatus" messages. start registers one listener on the enabled network and fused
 * providers, plus GPS when fine permission is held, and seeds the best fix from recent cached
 * locations. It then either finishes at once or waits for a good update or an 18-second timeout.
 * finish stops updates, sends the coordinates with an empty name, then reverse-geocodes in Arabic
 * and resends them with a locality or sub-admin-area label. The generation counter, bumped by
 * cancel, keeps a late label from reaching a superseded lookup.
 */
package app.dormero.quran;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class LocationLookup {
  /** Receives location and status messages. */
  interface Output {
    void send(String kind, JSONObject payload);
  }

  private final Activity activity;
  private final LocationManager manager;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single runnable instance is used, so stopUpdates can remove the pending timeout.
   */
  private final Runnable timeout = this::finish;
  private final Output output;
  private LocationListener listener;
  private Location best;
  /**
   * With fine permission, GPS is also used, and a fix must report accuracy of at most 150 m to end
   * the search early.
   */
  private int generation;
  private boolean fine;

  LocationLookup(Activity activity, Output output) {
    this.activity = activity;
    this.output = output;
    manager = activity.getSystemService(LocationManager.class);
  }

  boolean permissionGranted() {
    return activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        || activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  void start() {
    // Cancelling first bumps generation, so an earlier lookup's pending city label is dropped.
    cancel();
    if (manager == null || !permissionGranted()) {
      status("permission");
      return;
    }
    fine =
        activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    best = null;
    listener = this::accept;
    int registered = 0;
    for (String provider : manager.getProviders(true)) {
      if (!(provider.equals(LocationManager.NETWORK_PROVIDER)
          || provider.equals(LocationManager.FUSED_PROVIDER)
          || (fine && provider.equals(LocationManager.GPS_PROVIDER)))) continue;
      try {
        Location cached = manager.getLastKnownLocation(provider);
        // Cached fixes up to 15 minutes old may seed best, but only those up to 2 minutes old can
        // finish the lookup at once below.
        if (cached != null && fresh(cached, 15L * 60_000)) remember(cached);
        manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        registered++;
      } catch (IllegalArgumentException | SecurityException ignored) {}
    }
    if (registered == 0) {
      cancel();
      status("disabled");
      return;
    }
    status("searching");
    // For example, with fine permission a 40 m fix that is 90 s old finishes now, while a 400 m
    // fix waits; with coarse permission only, any fresh fix is accepted.
    if (best != null
        && fresh(best, 2L * 60_000)
        && (!fine || (best.hasAccuracy() && best.getAccuracy() <= 150))) {
      finish();
      return;
    }
    handler.postDelayed(timeout, 18_000);
  }

  private static boolean fresh(Location sample, long milliseconds) {
    // Ages on the elapsed-realtime clock ignore wall-clock changes; a negative age fails.
    long age = (SystemClock.elapsedRealtimeNanos() - sample.getElapsedRealtimeNanos()) / 1_000_000;
    return age >= 0 && age <= milliseconds;
  }

  private void remember(Location sample) {
    // Replaces best when there is none, when the sample is more than 60 s newer, or when it
    // reports accuracy and best has none or a looser one, e.g. 20 m over 80 m.
    if (best == null
        || sample.getElapsedRealtimeNanos() - best.getElapsedRealtimeNanos() > 60_000_000_000L
        || (sample.hasAccuracy()
            && (!best.hasAccuracy() || sample.getAccuracy() < best.getAccuracy()))) {
      best = sample;
    }
  }

  private void accept(Location sample) {
    // A null listener means the lookup has ended; samples more than a minute old are ignored.
    if (listener == null || !fresh(sample, 60_000)) return;
    remember(sample);
    if (!fine || (sample.hasAccuracy() && sample.getAccuracy() <= 150)) finish();
  }

  private void finish() {
    // stopUpdates clears listener, so a second finish, or one after cancel, does nothing.
    if (listener == null) return;
    Location result = best;
    stopUpdates();
    if (result == null) {
      status("timeout");
      return;
    }
    // Captured so sendLabel can tell whether a later start or cancel has superseded this lookup.
    int token = generation;
    sendPosition(result, "");
    if (!Geocoder.isPresent()) return;
    Geocoder geocoder = new Geocoder(activity, Locale.forLanguageTag("ar"));
    try {
      // API 33 offers an asynchronous callback; older versions block, so the lookup runs on its
      // own thread.
      if (Build.VERSION.SDK_INT >= 33) {
        geocoder.getFromLocation(
            result.getLatitude(), result.getLongitude(), 1, addresses -> sendLabel(result, addresses, token));
      } else {
        new Thread(() -> {
              try {
                sendLabel(
                    result,
                    geocoder.getFromLocation(result.getLatitude(), result.getLongitude(), 1),
                    token);
              } catch (Exception ignored) {}
            }, "quran-city-lookup")
            .start();
      }
    } catch (RuntimeException ignored) {}
  }

  private void sendLabel(Location result, List<Address> addresses, int token) {
    if (addresses == null || addresses.isEmpty()) return;
    Address address = addresses.get(0);
    String name = address.getLocality();
    if (name == null || name.trim().isEmpty()) name = address.getSubAdminArea();
    if (name == null || name.trim().isEmpty()) return;
    String label = name.trim();
    activity.runOnUiThread(
        () -> {
          if (token == generation && !activity.isDestroyed()) sendPosition(result, label);
        });
  }

  private void sendPosition(Location result, String label) {
    JSONObject payload = new JSONObject();
    try {
      // Rounded to four decimals, e.g. 21.422487 becomes 21.4225.
      payload.put("lat", Math.round(result.getLatitude() * 10000.0) / 10000.0);
      payload.put("lng", Math.round(result.getLongitude() * 10000.0) / 10000.0);
      payload.put("zone", TimeZone.getDefault().getID());
      payload.put("time", result.getTime());
      payload.put("name", label);
      payload.put("accuracy", result.hasAccuracy() ? Math.round(result.getAccuracy()) : 0);
    } catch (JSONException error) {
      // Reports "timeout" instead of sending a partial position.
      status("timeout");
      return;
    }
    output.send("location", payload);
  }

  void status(String code) {
    JSONObject payload = new JSONObject();
    try {
      payload.put("code", code);
    } catch (JSONException ignored) {}
    output.send("locationStatus", payload);
  }

  private void stopUpdates() {
    handler.removeCallbacks(timeout);
    if (listener != null) {
      try {
        manager.removeUpdates(listener);
      } catch (SecurityException ignored) {}
    }
    listener = null;
  }

  void cancel() {
    generation++;
    stopUpdates();
  }
}
