/* Stand-in for the MCSocial SDK: the Twitter network (social id 2), plain and offline. */
package com.my.mcsocial;

public class MCSTwitter extends MCSNetwork {
    private static final MCSTwitter sInstance = new MCSTwitter();

    private MCSTwitter() {
        super(2, "Twitter");
    }

    public static MCSTwitter instance() {
        return sInstance;
    }

    /** Offline, friends follow each other: followers and followings are the friends. */
    public void getFollowersIds(UserIdsCallback callback) {
        getFriendsIds(callback);
    }

    public void getFollowingsIds(UserIdsCallback callback) {
        getFriendsIds(callback);
    }
}
