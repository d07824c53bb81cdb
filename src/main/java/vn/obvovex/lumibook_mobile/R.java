package vn.obvovex.lumibook_mobile;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07006e;

        public static int ic_launcher_foreground = 0x7f07006f;

        public static int ic_launcher_monochrome = 0x7f070070;

        public static int launch_background = 0x7f070072;

        public static int launch_logo = 0x7f070073;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0e00a2;

        public static int NormalTheme = 0x7f0e00a3;

        private style() {}
    }

    public static final class xml {
        public static int ota_file_paths = 0x7f100000;

        private xml() {}
    }
}
