package com.bytedance.ttgame.module.gamevideoplayer.impl.nativeplayer;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int gsdk_videoplayer_layout_floating_window = 0x7f0b00b3;
        public static int gsdk_videoplayer_layout_floating_fullscreen = 0x7f0b00b2;
    }

    public static final class drawable {
        private drawable() {}

        public static int gsdk_videoplayer_ic_fullscreen_close = 0x7f0700ec;
        public static int gsdk_videoplayer_bg_fullscreen_mask_bottom = 0x7f0700e8;
        public static int gsdk_videoplayer_bg_seek_thumb = 0x7f0700eb;
        public static int gsdk_videoplayer_bg_seek_bar = 0x7f0700ea;
        public static int gsdk_videoplayer_ic_window_close = 0x7f0700f1;
        public static int gsdk_videoplayer_ic_window_show_fullscreen = 0x7f0700f4;
        public static int gsdk_videoplayer_ic_fullscreen_play = 0x7f0700ee;
        public static int gsdk_videoplayer_ic_fullscreen_pause = 0x7f0700ed;
        public static int gsdk_videoplayer_bg_fullscreen_mask_top = 0x7f0700e9;
        public static int gsdk_videoplayer_ic_fullscreen_show_window = 0x7f0700ef;
        public static int gsdk_videoplayer_ic_window_pause = 0x7f0700f2;
        public static int gsdk_videoplayer_ic_loading = 0x7f0700f0;
        public static int gsdk_videoplayer_ic_window_play = 0x7f0700f3;
    }

    public static final class id {
        private id() {}

        public static int tv_duration_time = 0x7f0802af;
        public static int tv_play_time = 0x7f0802b0;
        public static int iv_change_type = 0x7f080229;
        public static int iv_close = 0x7f08022a;
        public static int layout_overlay = 0x7f08022e;
        public static int progress = 0x7f080256;
        public static int iv_play_pause = 0x7f08022c;
        public static int seek_bar = 0x7f080275;
    }
}
