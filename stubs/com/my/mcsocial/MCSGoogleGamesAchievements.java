/*
 * Stand-in for the MCSocial SDK: Google Play Games achievements, kept in memory. Every achievement
 * the game touches is kept with its state and steps and listed back; all requests need the
 * network logged in.
 */
package com.my.mcsocial;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MCSGoogleGamesAchievements {
    public interface ShowAchievementsCallback {
        void onError(MCSocialException ex);
    }

    public interface AchievementListCallback {
        void onSuccess(List<MCSAchievement> achievements);
        void onError(MCSocialException ex);
    }

    public interface AchievementCallback {
        void onSuccess(String achievementId);
        void onError(String achievementId, MCSocialException ex);
    }

    private final MCSGoogleGames mGames;
    private final Map<String, MCSAchievement> mAchievements = new LinkedHashMap<String, MCSAchievement>();

    MCSGoogleGamesAchievements(MCSGoogleGames games) {
        mGames = games;
    }

    /** There is no achievements screen offline; the list goes to the log. */
    public void showAll(ShowAchievementsCallback callback) {
        if (!mGames.isLoggedIn()) {
            callback.onError(mGames.notLoggedIn());
            return;
        }
        Log.i(MCSocial.LOG_TAG, "achievements: " + mAchievements.values());
    }

    public void getList(boolean forceLoad, AchievementListCallback callback) {
        if (!mGames.isLoggedIn()) {
            callback.onError(mGames.notLoggedIn());
            return;
        }
        callback.onSuccess(new ArrayList<MCSAchievement>(mAchievements.values()));
    }

    public void unlock(String id, AchievementCallback callback) {
        MCSAchievement achievement = find(id, callback);
        if (achievement != null) {
            achievement.mState = MCSAchievement.STATE_UNLOCKED;
            callback.onSuccess(id);
        }
    }

    public void reveal(String id, AchievementCallback callback) {
        MCSAchievement achievement = find(id, callback);
        if (achievement != null) {
            if (achievement.mState.equals(MCSAchievement.STATE_HIDDEN)) {
                achievement.mState = MCSAchievement.STATE_REVEALED;
            }
            callback.onSuccess(id);
        }
    }

    public void increment(String id, int steps, AchievementCallback callback) {
        MCSAchievement achievement = find(id, callback);
        if (achievement != null) {
            achievement.mSteps += steps;
            callback.onSuccess(id);
        }
    }

    public void setSteps(String id, int steps, AchievementCallback callback) {
        MCSAchievement achievement = find(id, callback);
        if (achievement != null) {
            achievement.mSteps = steps;
            callback.onSuccess(id);
        }
    }

    /** The kept achievement (a new hidden one at first touch), or null after reporting logged out. */
    private MCSAchievement find(String id, AchievementCallback callback) {
        if (!mGames.isLoggedIn()) {
            callback.onError(id, mGames.notLoggedIn());
            return null;
        }
        MCSAchievement achievement = mAchievements.get(id);
        if (achievement == null) {
            achievement = new MCSAchievement(id);
            mAchievements.put(id, achievement);
        }
        return achievement;
    }
}
