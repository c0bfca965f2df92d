/*
 * Stand-in for the MCSocial SDK: the Google Play Games network (social id 7), plain and offline;
 * its achievements and leaderboards are kept in memory.
 */
package com.my.mcsocial;

public class MCSGoogleGames extends MCSNetwork {
    private static final MCSGoogleGames sInstance = new MCSGoogleGames();

    private final MCSGoogleGamesAchievements mAchievements = new MCSGoogleGamesAchievements(this);
    private final MCSGoogleGamesLeaderboards mLeaderboards = new MCSGoogleGamesLeaderboards(this);

    private MCSGoogleGames() {
        super(7, "Google Play Games");
    }

    public static MCSGoogleGames instance() {
        return sInstance;
    }

    public MCSGoogleGamesAchievements achievements() {
        return mAchievements;
    }

    public MCSGoogleGamesLeaderboards leaderboards() {
        return mLeaderboards;
    }
}
