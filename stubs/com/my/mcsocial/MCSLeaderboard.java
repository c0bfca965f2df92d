/* Stand-in for the MCSocial SDK: a Google Play Games leaderboard and how many scores it holds. */
package com.my.mcsocial;

public class MCSLeaderboard {
    private final String mId;
    private final int mScoreCount;

    MCSLeaderboard(String id, int scoreCount) {
        mId = id;
        mScoreCount = scoreCount;
    }

    @Override
    public String toString() {
        return "MCSLeaderboard{id=" + mId + ", scores=" + mScoreCount + "}";
    }
}
