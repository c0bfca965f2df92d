/* Stand-in for the MCSocial SDK: the Mail.Ru network (social id 4), plain and offline. */
package com.my.mcsocial;

public class MCSMailRu extends MCSNetwork {
    private static final MCSMailRu sInstance = new MCSMailRu();

    private MCSMailRu() {
        super(4, "Mail.Ru");
    }

    public static MCSMailRu instance() {
        return sInstance;
    }
}
