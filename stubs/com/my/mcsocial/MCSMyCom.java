/* Stand-in for the MCSocial SDK: the My.com network (social id 8), plain and offline. */
package com.my.mcsocial;

public class MCSMyCom extends MCSNetwork {
    private static final MCSMyCom sInstance = new MCSMyCom();

    private MCSMyCom() {
        super(8, "My.com");
    }

    public static MCSMyCom instance() {
        return sInstance;
    }
}
