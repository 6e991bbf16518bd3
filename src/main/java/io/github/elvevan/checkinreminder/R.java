package io.github.elvevan.checkinreminder;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;

        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;
        public static int ic_notification = 0x7f040008;

        private drawable() {}
    }
    public static final class font {
        public static int jetbrains_mono_bold = 0x7f050000;
        public static int jetbrains_mono_regular = 0x7f050001;
        public static int nanum_gothic_coding_bold = 0x7f050002;
        public static int nanum_gothic_coding_regular = 0x7f050003;

        private font() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }
    public static final class style {
        public static int Theme_CheckinReminder = 0x7f0b000a;

        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;

        private xml() {}
    }
}
