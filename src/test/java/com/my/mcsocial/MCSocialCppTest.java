/*
 * Each test drives MCSocialCpp the way the game would and compares the callbacks it gets back with
 * the exact strings GameRecorder records. setUp makes the handed-off work run inline and logs out
 * every id the tests use, so no login state carries over between tests. The calls helper clears
 * the recorder, runs the block, and drains the main looper, so only that block's callbacks are
 * returned.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.GameRecorder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The game's calls into MCSocialCpp and what it hands the game back, one kind of request a test. */
@RunWith(RobolectricTestRunner.class)
public class MCSocialCppTest {
    static {
        // The native library must be loaded before any MCSocialCpp call reaches native code.
        System.loadLibrary("game");
    }

    @Before
    public void setUp() {
        // Whatever MCSocialCpp hands to threadHelper now runs at once on the test thread, so
        // results do not depend on timing.
        MCSocialCpp.threadHelper = Runnable::run;
        // Login state lives in static MCSocialCpp methods and would otherwise leak between tests.
        // These are the ids the tests log in.
        for (int id : new int[] {1, 2, 3, 7}) {
            MCSocialCpp.logout(id);
        }
        // Work posted by the logouts runs now, before a test starts recording.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the game's calls and returns the native callbacks they brought. */
    private static List<String> calls(Runnable game) {
        // Clearing first and idling after means the list holds exactly what this block produced,
        // including callbacks posted to the main looper.
        GameRecorder.clear();
        game.run();
        ShadowLooper.idleMainLooper();
        return GameRecorder.calls();
    }

    private static String only(Runnable game) {
        List<String> calls = calls(game);
        // On a size mismatch the message shows the whole recorded list.
        assertEquals(calls.toString(), 1, calls.size());
        return calls.get(0);
    }

    @Test
    public void loginLogoutAndAuthInfo() {
        assertFalse(MCSocialCpp.isLoggedIn(1));
        assertNull(MCSocialCpp.getAuthInfo(1));
        assertEquals("MCSocialCpp.onLoginSuccess(1)", only(() -> MCSocialCpp.login(1)));
        assertTrue(MCSocialCpp.isLoggedIn(1));
        MCSAuthInfo auth = MCSocialCpp.getAuthInfo(1);
        // The user id in the callback must match the one in the auth info from the login.
        assertEquals("MCSocialCpp.onCurrentUserSuccess(1, MCSUser{id=" + auth.mUserId + "})",
                only(() -> MCSocialCpp.getCurrentUser(1)));
        MCSocialCpp.logout(1);
        assertFalse(MCSocialCpp.isLoggedIn(1));

        // An id without a network: nothing happens and no callback comes.
        assertTrue(calls(() -> { MCSocialCpp.login(5); MCSocialCpp.getCurrentUser(5); }).isEmpty());
        assertFalse(MCSocialCpp.isLoggedIn(5));
        assertNull(MCSocialCpp.getAuthInfo(5));
    }

    @Test
    public void requestWhileLoggedOutReachesTheGameAsItsError() {
        // Only the start is compared, because the exception text continues after the "not logged
        // in" prefix.
        assertTrue(only(() -> MCSocialCpp.getUser(3, "u7"))
                .startsWith("MCSocialCpp.onUserError(3, com.my.mcsocial.MCSocialException: Odnoklassniki: not logged in"));
    }

    @Test
    public void usersFriendsAndTwitterFollowers() {
        MCSocialCpp.login(2);
        assertEquals("MCSocialCpp.onUserSuccess(2, MCSUser{id=u7})", only(() -> MCSocialCpp.getUser(2, "u7")));
        assertEquals("MCSocialCpp.onUsersSuccess(2, [MCSUser{id=a}, MCSUser{id=b}])",
                only(() -> MCSocialCpp.getUsers(2, Arrays.asList("a", "b"))));
        assertEquals("MCSocialCpp.onFriendsIdsSuccess(2, [])", only(() -> MCSocialCpp.getFriendsIds(2)));
        // Followers and followings share one callback. Its first argument tells them apart: true
        // for followers, false for followings.
        assertEquals("MCSocialCpp.onTwitterIdsSuccess(true, [])", only(MCSocialCpp::twitterGetFollowersIds));
        assertEquals("MCSocialCpp.onTwitterIdsSuccess(false, [])", only(MCSocialCpp::twitterGetFollowingsIds));
    }

    @Test
    public void postsInvitesAndOpenGraph() {
        MCSocialCpp.login(1);
        String post = only(() -> MCSocialCpp.postOnWall(1, new MCSPost("hi")));
        String dialog = only(() -> MCSocialCpp.postOnWallDialog(1, new MCSPost("hi")));
        String invite = only(() -> MCSocialCpp.sendInvite(1, new MCSInvite("join", Arrays.asList("f1", "f2"))));
        String story = only(() -> MCSocialCpp.facebookOpenGraphTimeline(new MCSOpenGraphRequest("win", "level")));
        // Post ids are matched as digits of any length, not as fixed values.
        assertTrue(post, post.matches("MCSocialCpp\\.onPostSuccess\\(1, \\d+\\)"));
        assertTrue(dialog, dialog.matches("MCSocialCpp\\.onPostDialogSuccess\\(1, \\d+\\)"));
        // The invite callback repeats the recipient list it was given.
        assertTrue(invite, invite.matches("MCSocialCpp\\.onInviteSuccess\\(1, \\d+, \\[f1, f2\\]\\)"));
        assertTrue(story, story.matches("MCSocialCpp\\.onFacebookOpenGraphSuccess\\(\\d+\\)"));
    }

    @Test
    public void achievementActionsAndList() {
        MCSocialCpp.login(7);
        // Each action code comes back with its result; an unknown one sends nothing.
        assertEquals(Arrays.asList("MCSocialCpp.onGamesAchievementActionSuccess(1, a1)",
                "MCSocialCpp.onGamesAchievementActionSuccess(2, a2)",
                "MCSocialCpp.onGamesAchievementActionSuccess(3, a3)",
                "MCSocialCpp.onGamesAchievementActionSuccess(4, a4)"), calls(() -> {
                    MCSocialCpp.gamesAchievementAction(1, "a1", 0);
                    MCSocialCpp.gamesAchievementAction(2, "a2", 0);
                    MCSocialCpp.gamesAchievementAction(3, "a3", 2);
                    MCSocialCpp.gamesAchievementAction(4, "a4", 7);
                    MCSocialCpp.gamesAchievementAction(9, "a5", 1);
                    // Showing the achievements sends no callback, and neither does action code 9.
                    // The list therefore holds only the four results.
                    MCSocialCpp.gamesShowAchievements();
                }));
        String list = only(() -> MCSocialCpp.gamesGetAchievementList(true));
        assertTrue(list, list.startsWith("MCSocialCpp.onGamesAchievementListSuccess([MCSAchievement{id=a1, "));
    }

    @Test
    public void leaderboardScoresAndMorePagesUnderTheFirstPagesType() {
        MCSocialCpp.login(7);
        assertEquals(Arrays.asList("MCSocialCpp.onGamesSubmitScoreSuccess(lb, 30)",
                "MCSocialCpp.onGamesSubmitScoreSuccess(lb, 20)"), calls(() -> {
                    MCSocialCpp.gamesSubmitScore("lb", 30);
                    MCSocialCpp.gamesSubmitScore("lb", 20);
                    // Showing a leaderboard with an empty id sends nothing, so only the two
                    // submissions appear.
                    MCSocialCpp.gamesShowLeaderboard("");
                }));
        assertTrue(only(() -> MCSocialCpp.gamesGetLeaderboardList(false))
                .startsWith("MCSocialCpp.onGamesLeaderboardListSuccess([MCSLeaderboard{id=lb, "));
        assertTrue(only(() -> MCSocialCpp.gamesGetCurrentPlayerScore("lb", 0, 0))
                .startsWith("MCSocialCpp.onGamesCurrentPlayerScoreSuccess(MCSLeaderboardScore{leaderboard=lb, "));

        String first = only(() -> MCSocialCpp.gamesGetScores("lb", 2, 0, 0, 1, false));
        assertTrue(first, first.startsWith("MCSocialCpp.onGamesScoreListSuccess(lb, 2, [MCSLeaderboardScore{leaderboard=lb, "));
        // The cursor is the last ", "-separated field, without the closing parenthesis. For
        // "...}], c1)" the substring runs from after the last ", " to length-1, giving "c1".
        String cursor = first.substring(first.lastIndexOf(", ") + 2, first.length() - 1);
        String more = only(() -> MCSocialCpp.gamesGetMoreScores(cursor, 1, 0));
        // The next page reports "lb" and list type 2 from the first request, even though
        // gamesGetMoreScores is given neither.
        assertTrue(more, more.startsWith("MCSocialCpp.onGamesScoreListSuccess(lb, 2, [MCSLeaderboardScore{leaderboard=lb, "));
        // An unknown cursor or list type is dropped without a callback.
        assertTrue(calls(() -> {
            MCSocialCpp.gamesGetMoreScores("no-such-cursor", 2, 0);
            MCSocialCpp.gamesGetScores("lb", 3, 0, 0, 2, false);
        }).isEmpty());
    }
}
