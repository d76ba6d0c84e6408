package com.welrerel.libvncserver.samsung;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070054;
        public static final int activity_vertical_margin = 0x7f070055;

        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f080091;

        private drawable() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0c0021;

        private layout() {}
    }

    public static final class string {
        public static final int action_settings = 0x7f11002c;
        public static final int app_name = 0x7f110051;
        public static final int hello_world = 0x7f1100ea;

        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f120008;
        public static final int AppTheme = 0x7f120009;

        private style() {}
    }
}
