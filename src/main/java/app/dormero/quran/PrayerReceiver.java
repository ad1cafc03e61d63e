package app.dormero.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Fires prayer alarms; any other broadcast reschedules the upcoming ones.
public final class PrayerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Comparing from the literal keeps a null action safe. A broadcast without an action falls
		// through to rescheduling.
		if ("app.dormero.quran.PRAYER_LOCK_TEST".equals(intent.getAction())) {
			PrayerAlarms.fireTest(context, intent);
		} else if ("app.dormero.quran.PRAYER_REMINDER".equals(intent.getAction())) {
			PrayerAlarms.fire(context, intent);
		} else PrayerAlarms.refreshUpcoming(context);
	}
}
