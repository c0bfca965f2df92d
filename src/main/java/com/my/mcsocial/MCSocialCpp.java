/*
 * Bridges native code to the Java social wrappers. Each entry method logs, moves its work onto the
 * Android main thread through invokeUiThreadIfNeeded, picks a wrapper (by integer id through
 * getSocial, or a fixed singleton) and hands it a callback object. Each callback object reports
 * the outcome to the matching static native method, always passing through threadHelper so the
 * host can choose the thread that native code is entered on. Leaderboard score lists are kept in
 * mScoreListCursors under random UUID keys, so native code can later ask for more rows by passing
 * a key back. Unknown ids map to FakeSocial, whose operations do nothing and never call back.
 */
package com.my.mcsocial;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MCSocialCpp
{
    /**
     * Tag used by every Log call in this class; it is package-private, so other classes in the
     * package can log under it too.
     */
    static final String LOG_TAG = "MCSocialCpp.log";

    /**
     * Score list type codes from native code to gamesGetScores. The code is stored with each
     * cursor and echoed in onGamesScoreListSuccess and onGamesScoreListError, so native code must
     * use these same numbers.
     */
    private static final int SCORE_LIST_TYPE_TOP = 1;
    private static final int SCORE_LIST_TYPE_PLAYER_CENTERED = 2;

    /**
     * Action codes for gamesAchievementAction. The code rides in AchievementCallback and comes
     * back unchanged in the native success and error methods, so native code can tell which
     * request finished. Only INCREMENT and SET_STEPS use the value argument.
     */
    private static final int ACHIEVEMENT_ACTION_UNLOCK = 1;
    private static final int ACHIEVEMENT_ACTION_REVEAL = 2;
    private static final int ACHIEVEMENT_ACTION_INCREMENT = 3;
    private static final int ACHIEVEMENT_ACTION_SET_STEPS = 4;

    /**
     * Maps each cursor string handed to native code to the score list and list type it came from.
     * Entries are added in GetScoreListCallback.onSuccess, on whatever thread threadHelper runs.
     * gamesGetMoreScores reads them on the native caller's thread, and Hashtable synchronizes each
     * single call. A null key makes any Hashtable lookup throw NullPointerException.
     */
    static final Map<String, ScoreListCursorInfo> mScoreListCursors = new Hashtable<String, ScoreListCursorInfo>();

    /**
     * Records what a cursor points at: the score list that getMoreScores continues from, and the
     * list type, so the follow-up result is reported under the same type.
     */
    static class ScoreListCursorInfo {
        MCSLeaderboardScoreList scoreList;
        int type;

        ScoreListCursorInfo(MCSLeaderboardScoreList scores, int type) {
            this.scoreList = scores;
            this.type = type;
        }
    }

    //Helper interface for specifying proper thread for callback invocation.
    public static MCSocialThreadHelper threadHelper = new MCSocialThreadHelper() {
        @Override
        public void runOnNecessaryThread(Runnable callback) {
            // The default runs the native callback inline, on whatever thread the wrapper used to
            // invoke its callback. threadHelper is a public static field, so a host can replace it
            // to move every native callback in this class onto a chosen thread.
            callback.run();
        }
    };

    /** METHODS CALLABLE FROM CPP---------------------------------------- **/

    public static void login(final int socialId) {
        // Returns at once. The login runs on the main thread, possibly later, and its result
        // arrives only through onLoginSuccess or onLoginError via LoginCallback.
        Log.i(LOG_TAG, "login(" + socialId + ")");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // getSocial is called inside the runnable, so both the wrapper lookup and the
                // start of the login happen on the main thread.
                getSocial(socialId).login(new LoginCallback());
            }
        });
    }

    /**
     * Unlike most entry points, this runs synchronously on the caller's thread and returns its
     * answer directly, with no native callback. An unmapped id gives a FakeSocial, which answers
     * false.
     */
    public static boolean isLoggedIn(int socialId) {
        Log.i(LOG_TAG, "isLoggedIn(" + socialId + ")");
        MCSocial social = getSocial(socialId);
        return social != null 
                && social.isLoggedIn();
    }

    /**
     * Posted to the main thread like login, but no callback is passed, so native code gets no
     * notice when the logout completes.
     */
    public static void logout(final int socialId) {
        Log.i(LOG_TAG, "logout(" + socialId + ")");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).logout();
            }
        });
        
    }

    /**
     * Runs synchronously on the caller's thread, not the main thread. For an unmapped id
     * FakeSocial yields null, and that null is returned to native code as is.
     */
    public static MCSAuthInfo getAuthInfo(int socialId) {
        Log.i(LOG_TAG, "getAuthInfo(" + socialId + ")");
        return getSocial(socialId).getAuthInfo();
    }

    /**
     * The true flag makes UserCallback report through onCurrentUserSuccess or onCurrentUserError,
     * rather than the plain user pair used by getUser.
     */
    public static void getCurrentUser(final int socialId) {
        Log.i(LOG_TAG, "getCurrentUser(" + socialId + ")");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).getCurrentUser(new UserCallback(true));
            }
        });
    }   

    /**
     * Results come back as onFriendsIdsSuccess or onFriendsIdsError via UserIdsCallback, tagged
     * with the social id of the wrapper that answered.
     */
    public static void getFriendsIds(final int socialId) {
        Log.i(LOG_TAG, "getFriendsIds(" + socialId + ")");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).getFriendsIds(new UserIdsCallback());
            }
        });
    }

    /**
     * ids.size() is evaluated here on the caller's thread, so a null list throws before anything
     * is posted. The same list reference is read later on the main thread, so native code should
     * not change it after this call.
     */
    public static void getUsers(final int socialId, final List<String> ids) {
        Log.i(LOG_TAG, "getUsers(" + socialId + "). ids.size = " + ids.size());

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).getUsers(ids, new UserListCallback());
            }
        });
    }   

    /**
     * A false flag selects the onUserSuccess and onUserError pair. The id is formatted with %s, so
     * a null id is logged as "null".
     */
    public static void getUser(final int socialId, final String id) {
        Log.i(LOG_TAG, String.format("getUser(%d, %s)", socialId, id));

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).getUser(id, new UserCallback(false));
            }
        });
    }

    /**
     * PostCallback(false) reports through onPostSuccess or onPostError. The post id it sends comes
     * from the MCSPost the wrapper returns, not from the post passed in here.
     */
    public static void postOnWall(final int socialId, final MCSPost post) {
        Log.i(LOG_TAG, String.format("postOnWall(%d, \"%s\")", socialId, post));

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).postOnWall(post, new PostCallback(false));
            }
        });
    }

    /**
     * Same flow as postOnWall, but through the wrapper's dialog variant. PostCallback(true) routes
     * the result to the onPostDialog pair, so native code can tell the two requests apart.
     */
    public static void postOnWallDialog(final int socialId, final MCSPost post) {
        Log.i(LOG_TAG, String.format("postOnWallDialog(%d, \"%s\")", socialId, post));

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).postOnWallDialog(post, new PostCallback(true));
            }
        });
    }

    /**
     * InviteCallback forwards only the invite id and the invited user ids taken from the MCSInvite
     * that the wrapper returns.
     */
    public static void sendInvite(final int socialId, final MCSInvite invite) {
        Log.i(LOG_TAG, String.format("sendInvite(%d, \"%s\")", socialId, invite));

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).sendInvite(invite, new InviteCallback());
            }
        });
    }

    /** ----------------------------------------------------- **/

    public static void facebookOpenGraphTimeline(final MCSOpenGraphRequest request) {
        // Bypasses getSocial and always targets the MCSFacebook singleton, so the native callbacks
        // for this request carry no social id.
        Log.i(LOG_TAG, String.format("facebookOpenGraphTimeline(%s)", request));

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // The request object is passed on unchanged. FacebookOpenGraphCallback later sends
                // only its request id to native code.
                MCSFacebook.instance().publishOpenGraphTimeline(request, new FacebookOpenGraphCallback());
            }
        });
    }

    /** ----------------------------------------------------- **/

    public static void twitterGetFollowersIds() {
        // Calls the MCSTwitter singleton directly. Results go to onTwitterIdsSuccess or
        // onTwitterIdsError with isFollowers true, and that flag is the only thing separating them
        // from twitterGetFollowingsIds, which shares the same native methods.
        Log.i(LOG_TAG, "twitterGetFollowersIds()");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // An inline callback is used instead of UserIdsCallback because that class would
                // report through onFriendsIds with a social id rather than through the Twitter
                // pair.
                MCSTwitter.instance().getFollowersIds(new MCSocial.UserIdsCallback() {
                    @Override
                    public void onSuccess(MCSocial social, final List<String> ids) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onTwitterIdsSuccess(true, ids);
                            }
                        });
                    }

                    @Override
                    public void onError(MCSocial social, final MCSocialException ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onTwitterIdsError(true, ex);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void twitterGetFollowingsIds() {
        // Mirrors twitterGetFollowersIds; for native code the only difference is isFollowers false
        // in both callbacks.
        Log.i(LOG_TAG, "twitterGetFollowingsIds()");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {

                MCSTwitter.instance().getFollowingsIds(new MCSocial.UserIdsCallback() {
                    @Override
                    public void onSuccess(MCSocial social, final List<String> ids) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onTwitterIdsSuccess(false, ids);
                            }
                        });
                    }

                    @Override
                    public void onError(MCSocial social, final MCSocialException ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onTwitterIdsError(false, ex);
                            }
                        });
                    }
                });
            }
        });
    }

    /** ----------------------------------------------------- **/

    public static void gamesShowAchievements() {
        // Only errors are handled, and only by logging; native code is told nothing about whether
        // the achievements screen was shown.
        Log.i(LOG_TAG, "gamesShowAchievements()");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MCSGoogleGames.instance().achievements().showAll(new MCSGoogleGamesAchievements.ShowAchievementsCallback() {
                    @Override
                    public void onError(MCSocialException ex) {
                        Log.e(LOG_TAG, "Error while showing all achievements", ex);
                    }
                });
            }
        });
    }

    /**
     * forceLoad goes straight to the wrapper's getList; the log line here does not include it.
     */
    public static void gamesGetAchievementList(final boolean forceLoad) {
        Log.i(LOG_TAG, "gamesGetAchievementList()");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Both outcomes go through threadHelper before reaching the native list methods,
                // like every other callback in this class.
                MCSGoogleGames.instance().achievements().getList(forceLoad, new MCSGoogleGamesAchievements.AchievementListCallback() {
                    @Override
                    public void onSuccess(final List<MCSAchievement> achievements) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesAchievementListSuccess(achievements);
                            }
                        });
                    }

                    @Override
                    public void onError(final MCSocialException ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesAchievementListError(ex);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void gamesAchievementAction(
            final int action,
            final String achievementId,
            final int value)
    {
        // action is an int formatted with %s, which prints its decimal text, for example '3'.
        Log.i(LOG_TAG, String.format("gamesAchievementAction('%s', '%s')", action, achievementId));

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Each request gets a new AchievementCallback carrying its action code. Example:
                // action 3 with value 5 calls increment(id, 5), and on success native code
                // receives onGamesAchievementActionSuccess(3, id). An unknown code such as 0 only
                // logs a warning, and no native callback is made.
                switch (action) {
                case ACHIEVEMENT_ACTION_UNLOCK:
                    MCSGoogleGames.instance().achievements().unlock(achievementId, new AchievementCallback(action));
                    break;

                case ACHIEVEMENT_ACTION_REVEAL:
                    MCSGoogleGames.instance().achievements().reveal(achievementId, new AchievementCallback(action));
                    break;

                case ACHIEVEMENT_ACTION_INCREMENT:
                    MCSGoogleGames.instance().achievements().increment(achievementId, value, new AchievementCallback(action));
                    break;

                case ACHIEVEMENT_ACTION_SET_STEPS:
                    MCSGoogleGames.instance().achievements().setSteps(achievementId, value, new AchievementCallback(action));
                    break;

                default:
                    Log.w(LOG_TAG, "Unknown achievement action: " + action);
                    break;
                }
            }
        });
    }

    public static void gamesShowLeaderboard(final String id) {
        Log.i(LOG_TAG, String.format("gamesShowLeaderboard(%s)", id));

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // A null or empty id means show every leaderboard; any other id shows only that
                // one. In both cases only errors are handled, by logging.
                if (id == null || id.length() == 0) {
                    MCSGoogleGames.instance().leaderboards().showAll(new MCSGoogleGamesLeaderboards.ShowLeaderboardCallback() {
                        @Override
                        public void onError(String leaderboardId, MCSocialException ex) {
                            Log.e(LOG_TAG, "Error while showing all leaderboards", ex);
                        }
                    });
                }
                else {
                    MCSGoogleGames.instance().leaderboards().show(id, new MCSGoogleGamesLeaderboards.ShowLeaderboardCallback() {
                        @Override
                        public void onError(String leaderboardId, MCSocialException ex) {
                            Log.e(LOG_TAG, "Error while showing leaderboard with id=" + leaderboardId, ex);
                        }
                    });
                }
            }
        });
    }

    public static void gamesGetLeaderboardList(final boolean forceLoad) {
        // Results reach onGamesLeaderboardListSuccess or onGamesLeaderboardListError via
        // threadHelper; forceLoad is passed through and not logged.
        Log.i(LOG_TAG, "gamesGetLeaderboardList()");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MCSGoogleGames.instance().leaderboards().getList(forceLoad, new MCSGoogleGamesLeaderboards.LeaderboardListCallback() {
                    @Override
                    public void onSuccess(final List<MCSLeaderboard> mcsLeaderboards) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesLeaderboardListSuccess(mcsLeaderboards);
                            }
                        });
                    }

                    @Override
                    public void onError(final MCSocialException ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesLeaderboardListError(ex);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void gamesGetCurrentPlayerScore(
            final String leaderboardId,
            final int timeSpan,
            final int collection)
    {
        // leaderboardId, timeSpan and collection are passed unchanged to the wrapper, which
        // defines their meaning.
        Log.i(LOG_TAG, "gamesGetCurrentPlayerScore");
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MCSGoogleGames.instance().leaderboards().getCurrentPlayerScore(
                        leaderboardId, timeSpan, collection, new MCSGoogleGamesLeaderboards.GetScoreCallback() {
                    @Override
                    public void onSuccess(final MCSLeaderboardScore score) {
                        // This log call runs on the wrapper's callback thread, before the handoff
                        // through threadHelper.
                        Log.i(LOG_TAG, "gamesGetCurrentPlayerScore.onSuccess " + score.displayRank());
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesCurrentPlayerScoreSuccess(score);
                            }
                        });

                    }

                    @Override
                    public void onError(String lbId, final MCSocialException ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesCurrentPlayerScoreError(ex);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void gamesSubmitScore(final String leaderboardId, final long value) {
        // Posts the submission to the main thread. Both outcomes reach native code through
        // threadHelper, with the leaderboard id as the wrapper reports it.
        Log.i(LOG_TAG, String.format("gamesSubmitScore(%s, %d)", leaderboardId, value));

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MCSGoogleGames.instance().leaderboards().submitScore(leaderboardId, value, new MCSGoogleGamesLeaderboards.SubmitScoreCallback() {
                    @Override
                    public void onSuccess(final String _leaderboardId, final long score) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesSubmitScoreSuccess(_leaderboardId, value);
                            }
                        });
                    }

                    @Override
                    public void onError(final String _leaderboardId, final MCSocialException ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesSubmitScoreError(_leaderboardId, value, ex);
                            }
                        });
                    }
                });
            }
        });
    }

    public static void gamesGetScores(
            final String leaderboardId,
            final int type,
            final int timeSpan,
            final int collection,
            final int maxResult,
            final boolean forceLoad)
    {
        // Logging happens inside the switch, on the main thread. An unknown type logs only the
        // unknown-type line, and native code gets no callback.
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // type selects the wrapper method and is also stored in GetScoreListCallback, so
                // the cursor created on success remembers it. Example: type 2 calls
                // getPlayerCenteredScores, and a later gamesGetMoreScores on the returned cursor
                // is reported with type 2 again.
                switch (type) {
                case SCORE_LIST_TYPE_TOP:
                    Log.i(LOG_TAG, String.format("gamesGetTopScores(%s, %d, %d, %d, %s)",
                            leaderboardId, timeSpan, collection, maxResult, forceLoad));
                    MCSGoogleGames.instance().leaderboards().getTopScores(
                            leaderboardId,
                            timeSpan,
                            collection,
                            maxResult,
                            forceLoad,
                            new GetScoreListCallback(type));
                    break;

                case SCORE_LIST_TYPE_PLAYER_CENTERED:
                    Log.i(LOG_TAG, String.format("gamesGetPlayerCenteredScores(%s, %d, %d, %d, %s)",
                            leaderboardId, timeSpan, collection, maxResult, forceLoad));
                    MCSGoogleGames.instance().leaderboards().getPlayerCenteredScores(
                            leaderboardId,
                            timeSpan,
                            collection,
                            maxResult,
                            forceLoad,
                            new GetScoreListCallback(type));
                    break;

                default:
                    Log.i(LOG_TAG, "Unknown score list type: " + type);
                }
            }
        });
    }

    public static void gamesGetMoreScores(
        final String cursor,
        final int maxResult,
        final int direction)
    {
        // The cursor must be a key handed out earlier by GetScoreListCallback.onSuccess. An
        // unknown key only logs an error and returns, so no native callback fires. This check and
        // the lookup below run on the caller's thread, not the main thread.
        if (!mScoreListCursors.containsKey(cursor)) {
            Log.e(LOG_TAG, String.format("Wrong cursor (%s) passed while getting more scores", cursor));
            return;
        }

        Log.i(LOG_TAG, String.format("gamesGetMoreScores(%s, %d, %d)", cursor, maxResult, direction));

        // The entry is read now, before posting, so the runnable works from the list and type as
        // they stood at call time.
        final ScoreListCursorInfo prevResult = mScoreListCursors.get(cursor);
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // maxResult and direction go straight to the wrapper. The new callback keeps the
                // original type, and on success it stores a fresh cursor for the returned list.
                // Each page therefore yields a new key, and the earlier key stays in the map and
                // remains usable.
                MCSGoogleGames.instance().leaderboards().getMoreScores(
                        prevResult.scoreList,
                        maxResult,
                        direction,
                        new GetScoreListCallback(prevResult.type));
            }
        });
    }

    /** ------------------------------------------ **/

    private static MCSocial getSocial(int socialId) {
        MCSocial social;

        // Maps the integer ids used by native code to wrapper singletons: 1 to MCSFacebook, 2 to
        // MCSTwitter, 3 to MCSOdnoklassniki, 4 to MCSMailRu, 7 to MCSGoogleGames and 8 to
        // MCSMyCom. Any other value, such as 0, 5 or 6, builds a new FakeSocial on each call.
        // Unknown ids therefore never produce null here; their requests simply go unanswered.
        switch (socialId) {
        case 4:
            social = MCSMailRu.instance();
            break;
        case 3:
            social = MCSOdnoklassniki.instance();
            break;
        case 2:
            social = MCSTwitter.instance();
            break;
        case 1:
            social = MCSFacebook.instance();
            break;
        case 8:
            social = MCSMyCom.instance();
            break;
        case 7:
            social = MCSGoogleGames.instance();
            break;
        default:
            social = new FakeSocial(socialId);
            break;
        }

        return social;
    }

    // Runs the runnable right away on the main thread, otherwise posts it to the main thread.
    static void invokeUiThreadIfNeeded(final Runnable runnable) {
        // Compares the current thread with the main looper's thread. On the main thread the
        // runnable finishes before this method returns; otherwise it is queued and runs later, so
        // a caller on another thread cannot assume the work has started when an entry method
        // returns.
        final boolean isUiThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (isUiThread) {
            runnable.run();
        }
        else {
            // A Handler bound to the main looper is created on each call. post appends the
            // runnable to the main thread's message queue, so runnables posted in sequence from
            // one thread run in that order.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runnable);
        }
    }

    /** CALLBACKS IMPLEMENTED IN NATIVE CODE ----------------------------- **/

    /* package */ static native void onLoginSuccess(int socialId);
    /* package */ static native void onLoginError(int socialId, MCSocialException ex);
    /* package */ static native void onUserSuccess(int socialId, MCSUser user);
    /* package */ static native void onUserError(int socialId, MCSocialException ex);
    /* package */ static native void onCurrentUserSuccess(int socialId, MCSUser user);
    /* package */ static native void onCurrentUserError(int socialId, MCSocialException ex);
    /* package */ static native void onUsersSuccess(int socialId, List<MCSUser> users);
    /* package */ static native void onUsersError(int socialId, MCSocialException ex);
    /* package */ static native void onFriendsIdsSuccess(int socialId, List<String> ids);
    /* package */ static native void onFriendsIdsError(int socialId, MCSocialException ex);
    /* package */ static native void onInviteSuccess(int socialId, String inviteId, List<String> userIds);
    /* package */ static native void onInviteError(int socialId, MCSocialException ex);
    /* package */ static native void onPostSuccess(int socialId, String postId);
    /* package */ static native void onPostError(int socialId, MCSocialException ex);
    /* package */ static native void onPostDialogSuccess(int socialId, String postId);
    /* package */ static native void onPostDialogError(int socialId, MCSocialException ex);
    /* package */ static native void onFacebookOpenGraphSuccess(String requestId);
    /* package */ static native void onFacebookOpenGraphError(MCSocialException ex);
    /* package */ static native void onTwitterIdsSuccess(boolean isFollowers, List<String> ids);
    /* package */ static native void onTwitterIdsError(boolean isFollowers, MCSocialException ex);
    /* package */ static native void onGamesAchievementListSuccess(List<MCSAchievement> achievements);
    /* package */ static native void onGamesAchievementListError(MCSocialException ex);
    /* package */ static native void onGamesAchievementActionSuccess(int action, String achievementId);
    /* package */ static native void onGamesAchievementActionError(int action, String achievementId, MCSocialException ex);
    /* package */ static native void onGamesLeaderboardListSuccess(List<MCSLeaderboard> leaderboards);
    /* package */ static native void onGamesLeaderboardListError(MCSocialException ex);
    /* package */ static native void onGamesCurrentPlayerScoreSuccess(MCSLeaderboardScore score);
    /* package */ static native void onGamesCurrentPlayerScoreError(MCSocialException ex);
    /* package */ static native void onGamesSubmitScoreSuccess(String leaderboardId, long score);
    /* package */ static native void onGamesSubmitScoreError(String leaderboardId, long score, MCSocialException ex);
    /* package */ static native void onGamesScoreListSuccess(String id, int type, List<MCSLeaderboardScore> scores, String cursor);
    /* package */ static native void onGamesScoreListError(String id, int type, MCSocialException ex);

    /** CALLBACKS IMPLEMENTATIONS ----------------------------------------- **/

    static class LoginCallback implements MCSocial.LoginCallback {
        /**
         * The private constructor still lets code in the enclosing class, such as login, create
         * instances.
         */
        private LoginCallback() {}

        @Override
        public void onSuccess(final MCSocial social) {
            // The id sent to native code comes from socialId() of the wrapper that completed the
            // login, read again inside the runnable.
            Log.i(LOG_TAG, "OnLoginSuccess(" + social.socialId() + ")");
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onLoginSuccess(social.socialId());
                }
            });
        }

        @Override
        public void onError(final MCSocial social, final MCSocialException ex) {
            // Unlike onSuccess, errors are not logged here; the exception object is handed to
            // native code as is.
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onLoginError(social.socialId(), ex);
                }

            });
        }
    }

    static class UserCallback implements MCSocial.UserCallback {
        /**
         * Set once in the constructor: true for getCurrentUser and false for getUser. Both
         * onSuccess and onError branch on it, so one class serves both kinds of request.
         */
        final boolean mCurrentUser;

        public UserCallback(boolean currentUser) {
            super();
            mCurrentUser = currentUser;
        }

        @Override
        public void onSuccess(final MCSocial social, final MCSUser user) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentUser) {
                        onCurrentUserSuccess(social.socialId(), user);
                    }
                    else {
                        onUserSuccess(social.socialId(), user);
                    }
                }
            });
        }

        @Override
        public void onError(final MCSocial social, final MCSocialException ex) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentUser) {
                        onCurrentUserError(social.socialId(), ex);
                    }
                    else {
                        onUserError(social.socialId(), ex);
                    }
                }
            });
        }
    }

    static class UserListCallback implements MCSocial.UserListCallback {
        private UserListCallback() {}

        @Override
        public void onSuccess(final MCSocial social, final List<MCSUser> users) {
            // The user list from the wrapper is passed to onUsersSuccess as is, with no copying or
            // filtering here.
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onUsersSuccess(social.socialId(), users);
                }
            });
        }

        @Override
        public void onError(final MCSocial social, final MCSocialException ex) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onUsersError(social.socialId(), ex);
                }
            });
        }
    }

    static class UserIdsCallback implements MCSocial.UserIdsCallback {
        private UserIdsCallback() {}

        @Override
        public void onSuccess(final MCSocial social, final List<String> ids) {
            // Only the list size is logged, on the wrapper's callback thread, before the handoff
            // through threadHelper.
            Log.i(LOG_TAG, "onFriendsIdsSuccess: ids.size = " + ids.size());
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onFriendsIdsSuccess(social.socialId(), ids);
                }
            });
        }

        @Override
        public void onError(final MCSocial social, final MCSocialException ex) {
            // getDescription is called on the exception here, on the wrapper's thread, before the
            // handoff.
            Log.i(LOG_TAG, "onFriendsIdsError: " + ex.getDescription());
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onFriendsIdsError(social.socialId(), ex);
                }
            });
        }
    }

    static class InviteCallback implements MCSocial.InviteCallback {
        private InviteCallback() {}

        @Override
        public void onSuccess(final MCSocial social, final MCSInvite invite) {
            // The invite is logged through its string form. Native code receives only inviteId()
            // and invitedUserIds(), which are read when the runnable runs.
            Log.i(LOG_TAG, String.format("onInviteSuccess(%d, %s)", social.socialId(), invite));
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onInviteSuccess(social.socialId(), invite.inviteId(), invite.invitedUserIds());
                }
            });
        }

        @Override
        public void onError(final MCSocial social, final MCSocialException ex) {
            Log.i(LOG_TAG, "onInviteError: " + ex.getDescription());
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onInviteError(social.socialId(), ex);
                }
            });
        }
    }

    static class PostCallback implements MCSocial.PostOnWallCallback {
        /**
         * Set once from the constructor: postOnWallDialog passes true and postOnWall passes false.
         * The flag selects the onPostDialog or onPost native pair for both outcomes.
         */
        final boolean mIsDialog;

        public PostCallback(boolean dialog) {
            super();
            mIsDialog = dialog;
        }

        @Override
        public void onSuccess(final MCSocial social, final MCSPost post) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsDialog) {
                        // postId() comes from the MCSPost that the wrapper returns with the
                        // result.
                        onPostDialogSuccess(social.socialId(), post.postId());
                    }
                    else {
                        onPostSuccess(social.socialId(), post.postId());
                    }
                }
            });
        }

        @Override
        public void onError(final MCSocial social, final MCSocialException ex) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsDialog) {
                        onPostDialogError(social.socialId(), ex);
                    }
                    else {
                        onPostError(social.socialId(), ex);
                    }
                }
            });
        }
    }

    static class FacebookOpenGraphCallback implements MCSFacebook.OpenGraphCallback {
        private FacebookOpenGraphCallback() {}

        @Override
        public void onSuccess(final MCSOpenGraphRequest request) {
            Log.i(LOG_TAG, String.format("onFacebookOpenGraphSuccess(%s)", request));
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    // Only the id from getRequestId() crosses to native code, not the whole
                    // request object.
                    onFacebookOpenGraphSuccess(request.getRequestId());
                }
            });
        }

        @Override
        public void onError(final MCSocialException ex) {
            Log.i(LOG_TAG, "onFacebookOpenGraphError: " + ex.getDescription());
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onFacebookOpenGraphError(ex);
                }
            });
        }
    }

    static class AchievementCallback implements MCSGoogleGamesAchievements.AchievementCallback {
        /**
         * The action code from gamesAchievementAction, echoed back to native code together with
         * the achievement id the wrapper reports.
         */
        final int mAction;

        AchievementCallback(int action) {
            mAction = action;
        }

        @Override
        public void onSuccess(final String achievementId) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onGamesAchievementActionSuccess(mAction, achievementId);
                }
            });
        }

        @Override
        public void onError(final String achievementId, final MCSocialException ex) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onGamesAchievementActionError(mAction, achievementId, ex);
                }
            });
        }
    }

    static class GetScoreListCallback implements MCSGoogleGamesLeaderboards.GetScoreListCallback {
        /**
         * The score list type, given by gamesGetScores or carried over from a stored cursor by
         * gamesGetMoreScores.
         */
        final int mType;

        GetScoreListCallback(int type) {
            mType = type;
        }

        @Override
        public void onSuccess(final MCSLeaderboardScoreList scoreList) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    // A random UUID string serves as the cursor handed to native code. The map
                    // entry is added before the native call, so native code may pass the cursor to
                    // gamesGetMoreScores even from inside onGamesScoreListSuccess. Example: a
                    // top-scores fetch of type 1 stores key K with (list, 1), then calls
                    // onGamesScoreListSuccess(leaderboardId, 1, rows, K).
                    String id = UUID.randomUUID().toString();
                    mScoreListCursors.put(id, new ScoreListCursorInfo(scoreList, mType));
                    onGamesScoreListSuccess(scoreList.leaderboardId(), mType, scoreList.getList(), id);
                }
            });
        }

        @Override
        public void onError(final String leaderboardId, final MCSocialException ex) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    // An error creates no cursor; the type is still echoed so native code can
                    // match the failure to its request.
                    onGamesScoreListError(leaderboardId, mType, ex);
                }
            });
        }
    }

    /** DUMMY IMPLEMENTATION ---------------------------------------------- **/
    private static final class FakeSocial extends MCSocial {

        /**
         * The id that was requested, kept so socialId() can report it back; it is the only state
         * this stub holds.
         */
        private final int mSocialId;

        /**
         * getSocial builds a new one for each call with an unmapped id, so instances are never
         * shared.
         */
        private FakeSocial(int socialId) {
            mSocialId = socialId;
        }

        @Override
        public int socialId() {
            return mSocialId;
        }

        /**
         * The callback is dropped, so native code never hears back from a login on an unmapped id.
         */
        @Override
        public void login(MCSocial.LoginCallback loginCallback) { }

        @Override
        public void logout() { }

        /**
         * This null is what getAuthInfo returns to native code for unmapped ids.
         */
        @Override
        public MCSAuthInfo getAuthInfo() { return null; }

        /**
         * Answering false makes isLoggedIn report false for every unmapped id.
         */
        @Override
        public boolean isLoggedIn() { return false; }

        /**
         * Like login, each data request from here down ignores its callback, so the matching
         * native success or error method is never called.
         */
        @Override
        public void getCurrentUser(MCSocial.UserCallback userCallback) { }

        @Override
        public void getFriendsIds(MCSocial.UserIdsCallback userIdsCallback) { }

        @Override
        public void getUser(String id, MCSocial.UserCallback userCallback) { }

        @Override
        public void postOnWall(MCSPost post, MCSocial.PostOnWallCallback callback) { }

        @Override
        public void postOnWallDialog(MCSPost post, MCSocial.PostOnWallCallback callback) { }

        @Override
        public void sendInvite(MCSInvite invite, MCSocial.InviteCallback inviteCallback) { }

        @Override
        public void getUsers(List<String> ids, MCSocial.UserListCallback callback) { }
    }
}
