/*
 * Schedules and delivers prayer reminders (adhan, a warning before each prayer, and morning and
 * evening dhikr) through AlarmManager. Settings, a validated prayer-time schedule and the armed
 * and delivered time of each slot are kept in one private SharedPreferences file. storeConfig and
 * storeSchedule save JSON and then call refresh, which works out each slot's next occurrence,
 * cancels stale PendingIntents and arms new ones. When a broadcast arrives, fire checks it against
 * the current settings and schedule, records the delivery, posts the notification and refreshes
 * again. A separate test path arms a single adhan alarm twenty seconds ahead.
 */
package app.dormero.quran;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PrayerAlarms {
    static final String FIRE = "app.dormero.quran.PRAYER_REMINDER";
    static final String TEST = "app.dormero.quran.PRAYER_LOCK_TEST";
    static final String[] PRAYER_NAMES = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
    /**
     * ADHAN and BEFORE have one slot per prayer; MORNING and EVENING have one daily slot each.
     */
    static final int ADHAN = 0, BEFORE = 1, MORNING = 2, EVENING = 3;
    private static final String SCHEDULE = "schedule";
    private static final String CONFIG = "config";
    private static final int SCHEDULE_VERSION = 2;
    private static final long MINUTE = 60_000, ADHAN_GRACE = MINUTE, TEST_DELAY = 20_000;
    /**
     * DAILY_SLOT is 10, so slots 0 to 4 are adhan, 5 to 9 are the before-prayer warnings, 10 is
     * morning and 11 is evening.
     */
    private static final int PRAYER_COUNT = PRAYER_NAMES.length, DAILY_SLOT = PRAYER_COUNT * 2;

    private PrayerAlarms() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("quran.prayer.reminders", Context.MODE_PRIVATE);
    }

    /**
     * Malformed text gives an empty object, so every opt* read on it falls back to its default.
     */
    private static JSONObject readJson(String value) {
        try {
            return new JSONObject(value);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    static JSONObject config(Context context) {
        return readJson(prefs(context).getString(CONFIG, "{}"));
    }

    static void storeConfig(Context context, String value) {
        // Null or oversized input leaves the stored settings untouched and schedules nothing.
        if (value == null || value.length() > 4096) return;
        var previous = config(context);
        var next = readJson(value);
        prefs(context).edit().putString(CONFIG, next.toString()).apply();
        // enabled also checks the master switch, so turning off either the master switch or adhan
        // stops the adhan service.
        if (enabled(previous, ADHAN) && !enabled(next, ADHAN)) {
            context.stopService(new Intent(context, AdhanService.class));
        }
        refresh(context);
    }

    private static JSONObject schedule(SharedPreferences source) {
        return readJson(source.getString(SCHEDULE, "{}"));
    }

    static String scheduleKey(Context context) {
        return schedule(prefs(context)).optString("key");
    }

    static boolean storeSchedule(Context context, String value) {
        if (value == null || value.length() > 150_000) return false;
        var item = readJson(value);
        var times = item.optJSONArray("times");
        // A schedule is accepted only if it is version 2, holds 1 to 2000 entries, has a non-empty
        // key and matches the configured source. Otherwise nothing is stored and false is
        // returned.
        if (item.optInt("version") != SCHEDULE_VERSION || times == null || times.length() == 0 || times.length() > 2000
            || item.optString("key").isEmpty()
            || !item.optString("source").equals(config(context).optString("source"))) return false;
        long previous = 0;
        for (int i = 0; i < times.length(); i++) {
            var entry = times.optJSONArray(i);
            if (entry == null || entry.length() != 2) return false;
            long time = entry.optLong(0, 0);
            // Entries are [epoch millis, prayer index] pairs and must be positive and
            // non-decreasing; nextPrayer depends on this order.
            if (time < previous || time <= 0 || !validPrayer(entry.optInt(1, -1))) return false;
            previous = time;
        }
        prefs(context).edit().putString(SCHEDULE, item.toString()).apply();
        refresh(context);
        return true;
    }

    static boolean exactAllowed(Context context) {
        var alarms = context.getSystemService(AlarmManager.class);
        return alarms != null && (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms());
    }

    static void addStatus(Context context, JSONObject result) throws JSONException {
        var saved = prefs(context);
        var stored = schedule(saved);
        // Status uses the same validity rules as background work.
        var times = currentTimes(config(context), stored);
        long now = System.currentTimeMillis();
        var last = times == null ? null : times.optJSONArray(times.length() - 1);
        result.put("scheduleKey", stored.optString("key"))
            .put("scheduleSource", last != null && last.optLong(0) > now + 86_400_000L
                ? stored.optString("source") : "")
            .put("nextAdhan", nextArmed(saved, ADHAN, now))
            .put("nextBefore", nextArmed(saved, BEFORE, now));
    }

    /**
     * Scans the five armed_ slots of this kind and returns the earliest one at or after now, or
     * JSON null if none is armed.
     */
    private static Object nextArmed(SharedPreferences source, int kind, long now) throws JSONException {
        long next = Long.MAX_VALUE;
        int best = -1;
        for (int prayer = 0; prayer < PRAYER_COUNT; prayer++) {
            long at = source.getLong("armed_" + slotFor(kind, prayer), 0);
            if (at >= now && at < next) {
                next = at;
                best = prayer;
            }
        }
        return best == -1 ? JSONObject.NULL : new JSONObject().put("at", next).put("prayer", best);
    }

    static boolean validPrayer(int prayer) {
        return prayer >= 0 && prayer < PRAYER_COUNT;
    }

    static boolean isSilent(JSONObject config, int prayer) {
        var silent = config.optJSONArray("silentPrayers");
        // silentPrayers is indexed by prayer number; a missing array or entry counts as not
        // silent.
        return silent != null && silent.optBoolean(prayer, false);
    }

    private static boolean enabled(JSONObject config, int kind) {
        // The master "enabled" flag must be true, and each kind is on unless it is explicitly set
        // to false.
        return config.optBoolean("enabled") && switch (kind) {
            case ADHAN -> config.optBoolean("adhan", true);
            case BEFORE -> config.optBoolean("before", true);
            case MORNING -> config.optBoolean("morning", true);
            case EVENING -> config.optBoolean("evening", true);
            default -> false;
        };
    }

    private static int leadMinutes(JSONObject config) {
        int lead = config.optInt("lead", 10);
        return switch (lead) {
            // Only the listed values are kept; any other value, such as 7, becomes 10.
            case 5, 10, 15, 20, 30 -> lead;
            default -> 10;
        };
    }

    private static int dailyMinutes(JSONObject config, int kind) {
        int fallback = kind == MORNING ? 7 * 60 : 18 * 60;
        int minutes = config.optInt(kind == MORNING ? "morningAt" : "eveningAt", fallback);
        // Defaults are 420 (07:00) and 1080 (18:00); a value outside 0 to 1439, such as 1440,
        // gives the default.
        return minutes >= 0 && minutes < 24 * 60 ? minutes : fallback;
    }

    private static JSONArray currentTimes(JSONObject config, JSONObject schedule) {
        // Times are used only if the schedule's non-empty source equals the configured one; GPS
        // schedules must also be version 2.
        boolean current = !schedule.optString("source").isEmpty()
            && schedule.optString("source").equals(config.optString("source"))
            && (!schedule.optBoolean("gps") || schedule.optInt("version") == SCHEDULE_VERSION);
        return current ? schedule.optJSONArray("times") : null;
    }

    static long nextDailyTime(int minutes, long after, ZoneId zone) {
        var date = Instant.ofEpochMilli(after).atZone(zone).toLocalDate();
        var time = LocalTime.of(minutes / 60, minutes % 60);
        long today = date.atTime(time).atZone(zone).toInstant().toEpochMilli();
        // The result is strictly after `after`. For example, minutes 420 with `after` at 08:00
        // local time means today's 07:00 has passed, so tomorrow's 07:00 is returned.
        return today > after ? today : date.plusDays(1).atTime(time).atZone(zone).toInstant().toEpochMilli();
    }

    private static long nextPrayer(JSONArray times, int prayer, long lead, long after) {
        if (times == null) return 0;
        for (int i = 0; i < times.length(); i++) {
            var entry = times.optJSONArray(i);
            if (entry == null) continue;
            // Returns the first occurrence of this prayer whose time minus the lead is strictly
            // after `after`, or 0 if there is none.
            long at = entry.optLong(0) - lead;
            if (at > after && entry.optInt(1) == prayer) return at;
        }
        return 0;
    }

    private static int slotFor(int kind, int prayer) {
        // Example: BEFORE with prayer 2 gives 1*5+2 = 7, and EVENING gives 10+3-2 = 11.
        return kind < MORNING
            ? kind * PRAYER_COUNT + prayer
            : DAILY_SLOT + kind - MORNING;
    }

    private static Intent alarmIntent(Context context, int slot, long at) {
        return new Intent(context, PrayerReceiver.class)
            .setAction(FIRE)
            .setData(Uri.parse("quran-alarm:" + slot + ":" + at))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static void setAlarmClock(Context context, AlarmManager alarms, long at, PendingIntent pendingIntent) {
        // The show intent comes from PrayerNotifications.open.
        alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(at, PrayerNotifications.open(context, "#prayer", 121)),
            pendingIntent);
    }

    /**
     * Returns a status word for the caller. Request code 498 sits apart from the 500+ slot codes,
     * and FLAG_UPDATE_CURRENT replaces any pending test.
     */
    static String scheduleTest(Context context, int prayer) {
        if (!validPrayer(prayer)) return "unavailable";
        if (!PrayerNotifications.adhanAllowed(context, isSilent(config(context), prayer))) return "notifications";
        if (!exactAllowed(context)) return "exact";
        var alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return "unavailable";

        long at = System.currentTimeMillis() + TEST_DELAY;
        var intent = new Intent(context, PrayerReceiver.class)
            .setAction(TEST)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("prayer", prayer)
            .putExtra("at", at);
        var pendingIntent = PendingIntent.getBroadcast(context, 498, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            setAlarmClock(context, alarms, at, pendingIntent);
            return "scheduled";
        } catch (SecurityException ignored) {
            pendingIntent.cancel();
            return "exact";
        }
    }

    static void fireTest(Context context, Intent intent) {
        int prayer = intent.getIntExtra("prayer", -1);
        long at = intent.getLongExtra("at", 0);
        long now = System.currentTimeMillis();
        // A test is shown only within one minute after its time, so early or stale broadcasts are
        // dropped.
        if (!validPrayer(prayer) || at <= 0 || now < at || now - at >= MINUTE) return;
        PrayerNotifications.presentAdhan(context, config(context), prayer, at, true);
    }

    private static void cancel(Context context, AlarmManager alarms, int slot, long at) {
        if (at <= 0) return;
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling never
        // creates one.
        var pendingIntent = PendingIntent.getBroadcast(context, slot + 500, alarmIntent(context, slot, at),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent == null) return;
        alarms.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static void cancelLegacy(Context context, AlarmManager alarms, SharedPreferences source) {
        // Alarms from request codes 310 to 313 carry no data URI. They are cleared once and then
        // flagged so later refreshes skip this step.
        if (source.getBoolean("occurrence_slots", false)) return;
        var intent = new Intent(context, PrayerReceiver.class).setAction(FIRE);
        for (int kind = ADHAN; kind <= EVENING; kind++) {
            var pendingIntent = PendingIntent.getBroadcast(context, 310 + kind, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent == null) continue;
            alarms.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        source.edit().putBoolean("occurrence_slots", true).apply();
    }

    private static long deliveredAt(SharedPreferences source, int slot, int kind, long now) {
        // Reads the per-slot delivery time and falls back to the per-kind key. A value more than
        // 12 hours ahead of now counts as 0.
        long value = source.getLong("delivered_slot_" + slot, source.getLong("delivered_" + kind, 0));
        return value <= now + 12 * 60 * MINUTE ? value : 0;
    }

    private static long grace(int kind, long lead) {
        // Grace windows are one minute for adhan, the lead time for BEFORE, and three hours for
        // the daily dhikr.
        return kind == ADHAN ? ADHAN_GRACE : kind == BEFORE ? lead : 3 * 60 * MINUTE;
    }

    static void refresh(Context context) {
        // Keeps an occurrence that has just passed within its grace window so it can still fire.
        refresh(context, true);
    }

    static void refreshUpcoming(Context context) {
        // Only occurrences strictly after now are considered.
        refresh(context, false);
    }

    private static void refresh(Context context, boolean immediateGrace) {
        var alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        var saved = prefs(context);
        cancelLegacy(context, alarms, saved);
        var config = config(context);
        boolean exact = exactAllowed(context);
        boolean notifications = PrayerNotifications.allowed(context);
        long now = System.currentTimeMillis();
        var times = currentTimes(config, schedule(saved));
        for (int slot = 0; slot < DAILY_SLOT + 2; slot++) {
            // This is the inverse of slotFor: slot 7 gives kind 1 and prayer 2, and slot 11 gives
            // kind 3 and prayer -1.
            int kind = slot < DAILY_SLOT ? slot / PRAYER_COUNT : slot + MORNING - DAILY_SLOT;
            int prayer = slot < DAILY_SLOT ? slot % PRAYER_COUNT : -1;
            String key = "armed_" + slot;
            long previous = saved.getLong(key, 0);
            long lead = kind == BEFORE ? leadMinutes(config) * MINUTE : 0;
            // Prayer kinds need exact alarms, while daily kinds may be inexact. Adhan also needs
            // adhanAllowed for that prayer's silent setting.
            boolean supported = notifications && enabled(config, kind) && (kind >= MORNING || exact)
                && (kind != ADHAN || PrayerNotifications.adhanAllowed(context, isSilent(config, prayer)));
            long target = 0;
            int minutes = kind >= MORNING ? dailyMinutes(config, kind) : 0;
            if (supported) {
                // Starting at now-1 lets an occurrence at exactly now qualify, because the lookups
                // require strictly later times.
                long after = now - 1;
                // Example: an adhan armed for 12:00 and refreshed at 12:00:30 gets after =
                // 11:59:59.999, so 12:00 is re-armed and fires at once.
                if (immediateGrace && previous > 0 && previous <= now && now - previous < grace(kind, lead)) {
                    after = previous - 1;
                }
                // Never picks an occurrence at or before the last delivered one, so a delivered
                // reminder is not repeated.
                after = Math.max(after, deliveredAt(saved, slot, kind, now));
                target = kind < MORNING ? nextPrayer(times, prayer, lead, after)
                    : nextDailyTime(minutes, after, ZoneId.systemDefault());
            }

            // The old occurrence's PendingIntent differs by its data URI, so it must be cancelled
            // before the slot moves on.
            if (target != previous) cancel(context, alarms, slot, previous);
            if (target == 0) {
                if (previous != 0) saved.edit().remove(key).apply();
                continue;
            }

            // fire re-checks these extras. Source is the configured source for prayer kinds and
            // the time-zone ID for daily kinds.
            var intent = alarmIntent(context, slot, target)
                .putExtra("kind", kind).putExtra("prayer", prayer)
                .putExtra("at", target).putExtra("lead", lead)
                .putExtra("minutes", minutes)
                .putExtra("source", kind < MORNING ? config.optString("source") : TimeZone.getDefault().getID());
            var pendingIntent = PendingIntent.getBroadcast(context, slot + 500, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                // Adhan only reaches this point when exact alarms are allowed, and it uses an
                // alarm clock.
                if (kind == ADHAN) {
                    setAlarmClock(context, alarms, target, pendingIntent);
                } else if (exact) {
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, pendingIntent);
                } else {
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, pendingIntent);
                }
            } catch (SecurityException error) {
                // The slot is dropped entirely and the next refresh tries again.
                cancel(context, alarms, slot, target);
                saved.edit().remove(key).apply();
                Log.w("QuranAlarms", "Alarm permission changed during scheduling");
                continue;
            }
            if (target != previous) saved.edit().putLong(key, target).apply();
        }
    }

    static void fire(Context context, Intent intent) {
        int kind = intent.getIntExtra("kind", -1);
        int prayer = intent.getIntExtra("prayer", -1);
        long scheduled = intent.getLongExtra("at", 0);
        // Malformed or foreign broadcasts are ignored without refreshing.
        if (kind < 0 || kind > EVENING || (kind < MORNING && !validPrayer(prayer)) || scheduled <= 0) return;
        long now = System.currentTimeMillis();
        long lead = intent.getLongExtra("lead", -1);
        int slot = slotFor(kind, prayer);
        String key = "armed_" + slot;
        var saved = prefs(context);
        var config = config(context);
        boolean present;
        if (kind < MORNING) {
            var times = currentTimes(config, schedule(saved));
            // A prayer alarm is current only if exact alarms are still allowed, its source and
            // lead still match, and the schedule still gives this exact time as the next
            // occurrence.
            boolean exact = exactAllowed(context)
                && config.optString("source").equals(intent.getStringExtra("source"));
            long expectedLead = kind == BEFORE ? leadMinutes(config) * MINUTE : 0;
            present = exact && lead == expectedLead && nextPrayer(times, prayer, lead, scheduled - 1) == scheduled;
        } else {
            // A daily alarm is current only if the time zone and configured minute are unchanged
            // since it was armed.
            present = TimeZone.getDefault().getID().equals(intent.getStringExtra("source"))
                && dailyMinutes(config, kind) == intent.getIntExtra("minutes", -1);
        }

        if (present && enabled(config, kind) && PrayerNotifications.allowed(context) && now >= scheduled
            && now - scheduled < grace(kind, lead)) {
            // If the slot is no longer armed for this time, or this time was already delivered,
            // the broadcast is a duplicate or stale and only rescheduling is needed.
            if (saved.getLong(key, 0) != scheduled || deliveredAt(saved, slot, kind, now) >= scheduled) {
                refresh(context);
                return;
            }
            // Recording the delivery before posting makes the refresh below move to the next
            // occurrence and blocks a repeat from the same broadcast.
            saved.edit().remove(key).putLong("delivered_slot_" + slot, scheduled).apply();
            if (kind == ADHAN) {
                PrayerNotifications.presentAdhan(context, config, prayer, scheduled, false);
            } else if (kind == BEFORE) {
                // Minutes until the prayer, rounded up with a minimum of 1. Example: with a
                // 10-minute lead and now 30 s after the alarm, (600000-30000+59999)/60000 gives
                // 10.
                int minutes = (int) Math.max(1, (scheduled + lead - now + MINUTE - 1) / MINUTE);
                PrayerNotifications.postBefore(context, prayer, minutes);
            } else {
                PrayerNotifications.postDhikr(context, kind == MORNING);
            }
        }
        // Runs whether or not a notification was posted, so the next occurrence is always armed.
        refresh(context);
    }
}
