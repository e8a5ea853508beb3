package app.grab;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_bg = 0x7f050033;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 0x7f070057;
        public static int ic_stat = 0x7f070058;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }
}
