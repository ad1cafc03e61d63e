package app.dormero.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Fires prayer alarms; any other broadcast reschedules the upcoming ones.
public final class PrayerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Comparing from the constant keeps a null action safe. A broadcast without an action falls
		// through to rescheduling.
		if (PrayerAlarms.TEST.equals(intent.getAction())) {
			PrayerAlarms.fireTest(context, intent);
		} else if (PrayerAlarms.FIRE.equals(intent.getAction())) {
			PrayerAlarms.fire(context, intent);
		} else PrayerAlarms.refreshUpcoming(context);
	}
}
