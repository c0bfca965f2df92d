/*
 * Stand-in for the MCSocial SDK: Google Play Games leaderboards, kept in memory. Every submitted
 * score is kept (the player is the only one offline, so each submission is an entry), best first;
 * pages are cut from that list and continue from the page they follow. Time span and collection
 * are not told apart. All requests need the network logged in.
 */
package com.my.mcsocial;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MCSGoogleGamesLeaderboards {
    /** getMoreScores direction for the page before; any other value asks for the page after. */
    private static final int PAGE_PREVIOUS = 1;

    public interface ShowLeaderboardCallback {
        void onError(String leaderboardId, MCSocialException ex);
    }

    public interface LeaderboardListCallback {
        void onSuccess(List<MCSLeaderboard> leaderboards);
        void onError(MCSocialException ex);
    }

    public interface GetScoreCallback {
        void onSuccess(MCSLeaderboardScore score);
        void onError(String leaderboardId, MCSocialException ex);
    }

    public interface SubmitScoreCallback {
        void onSuccess(String leaderboardId, long score);
        void onError(String leaderboardId, MCSocialException ex);
    }

    public interface GetScoreListCallback {
        void onSuccess(MCSLeaderboardScoreList scores);
        void onError(String leaderboardId, MCSocialException ex);
    }

    private final MCSGoogleGames mGames;
    /** Submitted scores per leaderboard, best first. */
    private final Map<String, List<Long>> mScores = new LinkedHashMap<String, List<Long>>();

    MCSGoogleGamesLeaderboards(MCSGoogleGames games) {
        mGames = games;
    }

    public void showAll(ShowLeaderboardCallback callback) {
        show(null, callback);
    }

    /** There is no leaderboard screen offline; the scores go to the log. */
    public void show(String id, ShowLeaderboardCallback callback) {
        if (!mGames.isLoggedIn()) {
            callback.onError(id, mGames.notLoggedIn());
            return;
        }
        Log.i(MCSocial.LOG_TAG, "leaderboards: " + (id == null ? mScores : id + "=" + scores(id)));
    }

    public void getList(boolean forceLoad, LeaderboardListCallback callback) {
        if (!mGames.isLoggedIn()) {
            callback.onError(mGames.notLoggedIn());
            return;
        }
        List<MCSLeaderboard> leaderboards = new ArrayList<MCSLeaderboard>();
        for (Map.Entry<String, List<Long>> entry : mScores.entrySet()) {
            leaderboards.add(new MCSLeaderboard(entry.getKey(), entry.getValue().size()));
        }
        callback.onSuccess(leaderboards);
    }

    public void submitScore(String id, long score, SubmitScoreCallback callback) {
        if (!mGames.isLoggedIn()) {
            callback.onError(id, mGames.notLoggedIn());
            return;
        }
        List<Long> scores = mScores.get(id);
        if (scores == null) {
            scores = new ArrayList<Long>();
            mScores.put(id, scores);
        }
        scores.add(score);
        Collections.sort(scores, Collections.reverseOrder());
        callback.onSuccess(id, score);
    }

    public void getCurrentPlayerScore(String id, int timeSpan, int collection, GetScoreCallback callback) {
        if (!mGames.isLoggedIn()) {
            callback.onError(id, mGames.notLoggedIn());
        }
        else if (scores(id).isEmpty()) {
            callback.onError(id, new MCSocialException("No score on leaderboard " + id));
        }
        else {
            callback.onSuccess(page(id, 0, 1).getList().get(0));
        }
    }

    public void getTopScores(String id, int timeSpan, int collection, int maxResults, boolean forceLoad,
            GetScoreListCallback callback) {
        if (!mGames.isLoggedIn()) {
            callback.onError(id, mGames.notLoggedIn());
            return;
        }
        callback.onSuccess(page(id, 0, maxResults));
    }

    /** The player holds the best score, so the page centred on the player starts at the top. */
    public void getPlayerCenteredScores(String id, int timeSpan, int collection, int maxResults, boolean forceLoad,
            GetScoreListCallback callback) {
        getTopScores(id, timeSpan, collection, maxResults, forceLoad, callback);
    }

    public void getMoreScores(MCSLeaderboardScoreList previous, int maxResults, int direction,
            GetScoreListCallback callback) {
        String id = previous.leaderboardId();
        if (!mGames.isLoggedIn()) {
            callback.onError(id, mGames.notLoggedIn());
            return;
        }
        int start = direction == PAGE_PREVIOUS
                ? Math.max(0, previous.mStart - maxResults)
                : previous.mStart + previous.getList().size();
        callback.onSuccess(page(id, start, maxResults));
    }

    private List<Long> scores(String id) {
        List<Long> scores = mScores.get(id);
        return scores == null ? Collections.<Long>emptyList() : scores;
    }

    /** Up to maxResults scores from the given index (0 is rank 1). */
    private MCSLeaderboardScoreList page(String id, int start, int maxResults) {
        List<Long> scores = scores(id);
        List<MCSLeaderboardScore> page = new ArrayList<MCSLeaderboardScore>();
        for (int i = start; i < scores.size() && i < start + maxResults; i++) {
            page.add(new MCSLeaderboardScore(id, i + 1, scores.get(i)));
        }
        return new MCSLeaderboardScoreList(id, start, page);
    }
}
