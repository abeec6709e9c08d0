package com.tencent.tencentmap.mapsdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int subway_station = 2131165865;
        public static final int tencentmapsdk_icon = 2131165866;
        public static final int tencentmapsdk_icon_small = 2131165867;
        public static final int tencentmapsdk_icon_trans = 2131165868;

        private drawable() {
        }
    }
}
