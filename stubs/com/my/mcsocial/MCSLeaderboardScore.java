/* Stand-in for the MCSocial SDK: one score on a Google Play Games leaderboard. */
package com.my.mcsocial;

public class MCSLeaderboardScore {
    private final String mLeaderboardId;
    private final int mRank;
    private final long mValue;

    MCSLeaderboardScore(String leaderboardId, int rank, long value) {
        mLeaderboardId = leaderboardId;
        mRank = rank;
        mValue = value;
    }

    public String displayRank() {
        return String.valueOf(mRank);
    }

    @Override
    public String toString() {
        return "MCSLeaderboardScore{leaderboard=" + mLeaderboardId + ", rank=" + mRank + ", value=" + mValue + "}";
    }
}
