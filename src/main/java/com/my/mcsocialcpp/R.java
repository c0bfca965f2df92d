package com.my.mcsocialcpp;

public final class R {
	
	
    public static final class layout {
        public static final int main = 0x7f03000f;
    }
    public static final class string {

        public static final int app_name = 0x7f0a000a;

    }
}
