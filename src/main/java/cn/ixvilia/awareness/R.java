package cn.ixvilia.awareness;

public final class R {
    public static final class drawable {
        public static final int class_icon = 0x7f010000;
        public static final int notification_bell = 0x7f010001;
    }

    public static final class raw {
        public static final int qing_25 = 0x7f020001;
        public static final int qing_50 = 0x7f020002;
        public static final int qing_75 = 0x7f020003;
        public static final int qing_100 = 0x7f020000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }
}
