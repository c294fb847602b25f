package com.privotix.mlsdk.videoplayer;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int mlvideoplayer_ic_fullscreen_close = 0x7f070102;
        public static int mlvideoplayer_ic_fullscreen_show_window = 0x7f070103;
        public static int mlvideoplayer_ic_window_close = 0x7f070104;
        public static int mlvideoplayer_ic_window_show_fullscreen = 0x7f070105;
    }
}
