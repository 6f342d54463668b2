package com.rs83.livewallpapers.oneplus7gold;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int banner=0x7f020000;
        public static final int preview=0x7f020001;
    }
    public static final class raw {
        public static final int video_fs=0x7f040000;
        public static final int video_vs=0x7f040001;
    }
    public static final class string {
        public static final int unlock_video=0x7f050001;
        public static final int wallpaper_component=0x7f050002;
        public static final int wallpaper_name=0x7f050000;
    }
    public static final class xml {
        public static final int skin_info=0x7f030000;
        public static final int wallpaper=0x7f030001;
    }
}
