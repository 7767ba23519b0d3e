package app.tellalix.preview;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_rdp_close = 0x7f010001;
        public static final int ic_rdp_controls = 0x7f010002;
        public static final int ic_work = 0x7f010003;
    }

    public static final class style {
        public static final int AppTheme = 0x7f020000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f030000;
    }
}
