/*
 * Builds and posts the app's notifications: the adhan alert at prayer time, a reminder some
 * minutes before a prayer, and morning or evening dhikr reminders. Each posting path first
 * registers the four channels and checks that notifications may be shown. It then builds on a
 * shared base whose tap opens MainActivity at a route. presentAdhan posts the visual adhan
 * notification, then hands playback to AdhanService under the same id and returns a short status
 * string. The mosque picture is decoded once and cached in a static field.
 */
package app.dormero.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

final class PrayerNotifications {
	private static final String BEFORE_CHANNEL = "quran_before_prayer_v1";
	private static final String DHIKR_CHANNEL = "quran_dhikr_v1";
	static final String SOUND_CHANNEL = "quran_adhan_v1";
	static final String SILENT_CHANNEL = "quran_adhan_silent_v1";
	private static final long MINUTE = 60_000L;
	// Preview ids stay well below the ids of scheduled adhan notifications.
	private static final int PREVIEW_BASE = 440;
	/**
	 * Decoded lazily in adhan. If decoding yields null it is retried on the next call, and
	 * notifications are built without the picture meanwhile.
	 */
	private static Bitmap prayerPicture;

	private PrayerNotifications() {}

	private static NotificationChannel adhanChannel(Context context, boolean silent) {
		var channel = new NotificationChannel(
				channelId(silent),
				context.getString(silent ? R.string.silent_adhan_channel : R.string.adhan_channel),
				NotificationManager.IMPORTANCE_HIGH);
		// Adhan channels never sound or vibrate by themselves, so any audio comes from
		// AdhanService as started in presentAdhan.
		channel.setSound(null, null);
		channel.enableVibration(false);
		return channel;
	}

	private static String channelId(boolean silent) {
		return silent ? SILENT_CHANNEL : SOUND_CHANNEL;
	}

	/**
	 * Re-creating an existing channel only updates its name and keeps settings the user changed,
	 * so every posting path can call this first.
	 */
	static void createChannels(Context context) {
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		if (notifications == null) return;
		notifications.createNotificationChannel(adhanChannel(context, false));
		notifications.createNotificationChannel(adhanChannel(context, true));
		notifications.createNotificationChannel(new NotificationChannel(
				BEFORE_CHANNEL,
				context.getString(R.string.prayer_reminder_channel),
				NotificationManager.IMPORTANCE_DEFAULT));
		notifications.createNotificationChannel(new NotificationChannel(
				DHIKR_CHANNEL,
				context.getString(R.string.dhikr_channel),
				NotificationManager.IMPORTANCE_DEFAULT));
	}

	/**
	 * On API 33 and up the runtime permission is required as well as the app-level switch. Below
	 * that, only the switch counts.
	 */
	static boolean allowed(Context context) {
		if (Build.VERSION.SDK_INT >= 33
				&& context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
						!= PackageManager.PERMISSION_GRANTED) return false;
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		return notifications != null && notifications.areNotificationsEnabled();
	}

	static boolean adhanAllowed(Context context, boolean silent) {
		if (!allowed(context)) return false;
		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		// notifications is non-null here because allowed returned true only when it was found.
		NotificationChannel channel = notifications.getNotificationChannel(channelId(silent));
		// A channel not yet created counts as allowed. Only a channel the user blocked, with
		// importance NONE, refuses.
		return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
	}

	/**
	 * Because of FLAG_UPDATE_CURRENT, intents sharing a request code share one PendingIntent whose
	 * route is replaced. Distinct routes therefore need distinct codes.
	 */
	static PendingIntent open(Context context, String route, int request) {
		Intent intent = new Intent(context, MainActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("quran_route", route);
		return PendingIntent.getActivity(context, request, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static Notification.Builder base(Context context, String channel, int request, String route) {
		return new Notification.Builder(context, channel)
				.setSmallIcon(R.drawable.ic_prayer_notification)
				.setColor(context.getColor(R.color.brand_green))
				.setContentIntent(open(context, route, request))
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setAutoCancel(true);
	}

	// Keeps the visual notification and its sound tied to the same notification id.
	static String presentAdhan(Context context, JSONObject settings, int prayer, long time,
			boolean preview) {
		boolean silent = PrayerAlarms.isSilent(settings, prayer);
		createChannels(context);
		if (!adhanAllowed(context, silent)) return "notifications";
		String preference = AdhanAudio.selected(settings);
		boolean hasRecording = silent || AdhanAudio.available(context, preference);
		// A preview id is PREVIEW_BASE + prayer * 2 + silent, e.g. prayer 2 silent gives 445. For
		// a scheduled id, the minute is taken modulo 250,000,000 and multiplied by 8, leaving room
		// for prayer 0 to 7. The largest product, 1,999,999,992, still fits in an int after adding
		// 5000.
		int id = preview
				? PREVIEW_BASE + prayer * 2 + (silent ? 1 : 0)
				// The same prayer at the same minute always maps to the same id.
				: 5000 + prayer + (int) ((time / MINUTE) % 250_000_000L) * 8;
		boolean posted = post(context, id, adhan(context, id, prayer, time, preview, silent,
				hasRecording, false));
		// Results: "notifications" when blocked or not posted, "silent", "download" when no
		// recording is available, and otherwise "sound" or "visual" depending on whether
		// AdhanService started.
		if (!posted) return "notifications";
		// A preview that will play no recording calls AdhanService.stopPreview before returning.
		if (preview && (silent || !hasRecording)) AdhanService.stopPreview(context);
		if (silent) return "silent";
		if (!hasRecording) return "download";
		return AdhanService.start(context, id, prayer, time, preference, preview) ? "sound" : "visual";
	}

	static Notification adhan(Context context, int id, int prayer, long time, boolean preview,
			boolean silent, boolean hasRecording, boolean playing) {
		String name = PrayerAlarms.PRAYER_NAMES[prayer];
		String title = context.getString(preview ? R.string.adhan_preview : R.string.adhan_title,
				name);
		// Silent takes precedence over a missing recording.
		int body = silent ? R.string.adhan_silent_body : hasRecording
				? R.string.adhan_body : R.string.adhan_missing_recording;
		if (prayerPicture == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decode at half size to keep the cached picture small.
			options.inSampleSize = 2;
			prayerPicture = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.adhan_notice_mosque, options);
		}
		var picture = new Notification.BigPictureStyle().setBigContentTitle(title);
		if (prayerPicture != null) picture.bigPicture(prayerPicture);
		if (Build.VERSION.SDK_INT >= 31) {
			picture.showBigPictureWhenCollapsed(true);
			picture.setContentDescription(context.getString(R.string.adhan_picture_description));
		}
		// Every adhan notification uses request code 122, so they all share one tap PendingIntent
		// routed to "#prayer".
		var builder = base(context, channelId(silent), 122, "#prayer")
				.setContentTitle(title)
				.setContentText(context.getString(body))
				.setLargeIcon(prayerPicture)
				.setStyle(picture)
				.setCategory(Notification.CATEGORY_ALARM)
				.setWhen(time)
				.setShowWhen(true)
				.setOnlyAlertOnce(true);
		if (silent) {
			NotificationManager notifications = context.getSystemService(
					NotificationManager.class);
			NotificationChannel quietChannel = notifications.getNotificationChannel(
					SILENT_CHANNEL);
			// With GROUP_ALERT_SUMMARY only a group summary alerts. As a child of the group, this
			// notification stays quiet even if the user gave the silent channel a sound or
			// vibration.
			boolean makesSound = quietChannel != null
					&& (quietChannel.getSound() != null
							|| quietChannel.shouldVibrate());
			if (makesSound) builder.setGroup("quran_quiet_prayer")
					.setGroupAlertBehavior(
							Notification.GROUP_ALERT_SUMMARY);
		}
		// While audio plays, the notification is ongoing and offers a Stop action that sends STOP
		// with this id to AdhanService. Using id as the request code keeps each stop intent
		// distinct. Otherwise the notification times out after 4 minutes for a preview or 360
		// minutes for a real adhan.
		if (playing) {
			Intent stopIntent = new Intent(context, AdhanService.class)
					.setAction(AdhanService.STOP).putExtra("id", id);
			PendingIntent stop = PendingIntent.getService(context, id, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setOngoing(true).setAutoCancel(false).addAction(new Notification.Action.Builder(null, context.getString(R.string.stop_adhan), stop).build());
			// IMMEDIATE shows the foreground-service notification at once rather than after the
			// system's deferral on API 31 and up.
			if (Build.VERSION.SDK_INT >= 31) builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
		} else builder.setTimeoutAfter((preview ? 4L : 360L) * MINUTE);
		return builder.build();
	}

	static void postBefore(Context context, int prayer, int minutes) {
		createChannels(context);
		// Minutes are printed with Arabic-Indic digits through the nu-arab locale extension, e.g.
		// 15 becomes ١٥.
		Notification notification = base(context, BEFORE_CHANNEL, 124, "#prayer")
				.setContentTitle(context.getString(R.string.before_title,
						PrayerAlarms.PRAYER_NAMES[prayer]))
				.setContentText(context.getString(R.string.before_body,
						NumberFormat.getIntegerInstance(Locale.forLanguageTag("ar-u-nu-arab"))
								.format(minutes)))
				.setCategory(Notification.CATEGORY_REMINDER).build();
		// The fixed id 411 means a newer reminder replaces the previous one.
		post(context, 411, notification);
	}

	static void postDhikr(Context context, boolean morning) {
		createChannels(context);
		// The id serves as both notification id and request code, so morning and evening reminders
		// coexist and keep separate routes.
		int id = morning ? 412 : 413;
		Notification notification = base(context, DHIKR_CHANNEL, id,
				morning ? "#dhikr/morning" : "#dhikr/evening")
				.setContentTitle(context.getString(morning ? R.string.morning_reminder : R.string.evening_reminder))
				.setContentText(context.getString(R.string.dhikr_body))
				.setCategory(Notification.CATEGORY_REMINDER).build();
		post(context, id, notification);
	}

	/**
	 * Returns false when notifications are not allowed or when notify throws SecurityException, so
	 * callers can report failure instead of crashing.
	 */
	static boolean post(Context context, int id, Notification notification) {
		if (!allowed(context)) return false;
		try {
			context.getSystemService(NotificationManager.class).notify(id, notification);
			return true;
		} catch (SecurityException exception) {
			return false;
		}
	}
}
