package net.ixtania.vroid.android.pushnotification;

public final class R {

    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f020006;

        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_name = 0x7f040015;

        private drawable() {}
    }

    public static final class string {
        public static int default_notification_channel_id = 0x7f0a001e;

        private string() {}
    }
}
