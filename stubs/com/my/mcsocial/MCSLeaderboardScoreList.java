/* Stand-in for the MCSocial SDK: one page of a leaderboard's scores, where the next page starts. */
package com.my.mcsocial;

import java.util.List;

public class MCSLeaderboardScoreList {
    private final String mLeaderboardId;
    private final List<MCSLeaderboardScore> mScores;
    /** Index of the page's first score (0 is rank 1). */
    final int mStart;

    MCSLeaderboardScoreList(String leaderboardId, int start, List<MCSLeaderboardScore> scores) {
        mLeaderboardId = leaderboardId;
        mStart = start;
        mScores = scores;
    }

    public String leaderboardId() {
        return mLeaderboardId;
    }

    public List<MCSLeaderboardScore> getList() {
        return mScores;
    }

    @Override
    public String toString() {
        return "MCSLeaderboardScoreList{leaderboard=" + mLeaderboardId + ", scores=" + mScores + "}";
    }
}
