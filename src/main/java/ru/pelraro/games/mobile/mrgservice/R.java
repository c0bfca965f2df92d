package ru.pelraro.games.mobile.mrgservice;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020029;
    }
    public static final class layout {
        public static final int main=0x7f03000f;
    }
    public static final class string {
        public static final int app_name=0x7f05000a;
        public static final int hello=0x7f050022;
    }
}
