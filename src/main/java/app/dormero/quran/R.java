package app.dormero.quran;

/**
 * Android resource identifiers.
 */
public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int brand_green = 2130771968;
	}

	public static final class drawable {
		private drawable() {}

		public static int adhan_notice_mosque = 2130837504;
		public static int ic_prayer_notification = 2130837505;
		public static int ic_quran_foreground = 2130837506;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 2130903040;
	}

	public static final class raw {
		private raw() {}

		public static int adhan_01 = 2130968576;
		public static int adhan_02 = 2130968577;
		public static int adhan_mohammad_diab_eid = 2130968578;
	}

	public static final class string {
		private string() {}

		public static int app_name = 2131034119;
		public static int adhan_channel = 2131034113;
		public static int silent_adhan_channel = 2131034137;
		public static int adhan_title = 2131034118;
		public static int adhan_preview = 2131034116;
		public static int adhan_body = 2131034112;
		public static int adhan_silent_body = 2131034117;
		public static int adhan_missing_recording = 2131034114;
		public static int adhan_picture_description = 2131034115;
		public static int stop_adhan = 2131034138;
		public static int prayer_reminder_channel = 2131034128;
		public static int before_title = 2131034122;
		public static int before_body = 2131034121;
		public static int dhikr_channel = 2131034125;
		public static int morning_reminder = 2131034127;
		public static int evening_reminder = 2131034126;
		public static int dhikr_body = 2131034124;
		public static int prayer_schedule = 2131034129;
		public static int asset_unavailable = 2131034120;
		public static int browser_unavailable = 2131034123;
		public static int print_unavailable = 2131034130;
		// Setup screen texts.
		public static int setup_title = 2131034136;
		public static int setup_location = 2131034134;
		public static int setup_notifications = 2131034135;
		public static int setup_both_permissions = 2131034131;
		public static int setup_continue = 2131034132;
		public static int setup_later = 2131034133;
	}

	public static final class style {
		private style() {}

		public static int Theme_Quran = 2131099648;
	}
}
