package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.GameRecorder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The game's calls into MCSocialCpp, answered by the offline MCSocial stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MCSocialCppTest {
    static {
        System.loadLibrary("game");
    }

    @Before
    public void setUp() {
        MCSocialCpp.threadHelper = Runnable::run;
        for (int id : new int[] {1, 2, 3, 4, 7, 8}) {
            MCSocialCpp.logout(id);
        }
        ShadowLooper.idleMainLooper();
        GameRecorder.clear();
    }

    /** Runs the game's calls and returns the native callbacks they brought. */
    private static List<String> calls(Runnable game) {
        GameRecorder.clear();
        game.run();
        ShadowLooper.idleMainLooper();
        return GameRecorder.calls();
    }

    private static String only(Runnable game) {
        List<String> calls = calls(game);
        assertEquals(calls.toString(), 1, calls.size());
        return calls.get(0);
    }

    @Test
    public void loginLogoutAndAuthInfoPerNetwork() {
        for (int id : new int[] {1, 2, 3, 4, 7, 8}) {
            assertFalse(MCSocialCpp.isLoggedIn(id));
            assertNull(MCSocialCpp.getAuthInfo(id));
            assertEquals("MCSocialCpp.onLoginSuccess(" + id + ")", only(() -> MCSocialCpp.login(id)));
            assertTrue(MCSocialCpp.isLoggedIn(id));
            MCSAuthInfo auth = MCSocialCpp.getAuthInfo(id);
            assertEquals("MCSocialCpp.onCurrentUserSuccess(" + id + ", MCSUser{id=" + auth.mUserId + "})",
                    only(() -> MCSocialCpp.getCurrentUser(id)));
            MCSocialCpp.logout(id);
            assertFalse(MCSocialCpp.isLoggedIn(id));
        }
        // An id without a network: nothing happens and no callback comes.
        assertTrue(calls(() -> { MCSocialCpp.login(5); MCSocialCpp.getCurrentUser(5); }).isEmpty());
        assertFalse(MCSocialCpp.isLoggedIn(5));
        assertNull(MCSocialCpp.getAuthInfo(5));

        // Callbacks reach the game only through threadHelper, as LuckyFields moves them to the GL thread.
        List<Runnable> held = new ArrayList<>();
        MCSocialCpp.threadHelper = held::add;
        assertTrue(calls(() -> MCSocialCpp.login(8)).isEmpty());
        assertEquals("MCSocialCpp.onLoginSuccess(8)", only(() -> held.get(0).run()));
    }

    @Test
    public void usersAndErrorsWhileLoggedOut() {
        assertTrue(only(() -> MCSocialCpp.getUser(3, "u7"))
                .startsWith("MCSocialCpp.onUserError(3, com.my.mcsocial.MCSocialException: Odnoklassniki: not logged in"));
        assertTrue(only(() -> MCSocialCpp.getUsers(3, Arrays.asList("a"))).startsWith("MCSocialCpp.onUsersError(3, "));
        MCSocialCpp.login(3);
        assertEquals("MCSocialCpp.onUserSuccess(3, MCSUser{id=u7})", only(() -> MCSocialCpp.getUser(3, "u7")));
        assertEquals("MCSocialCpp.onUsersSuccess(3, [MCSUser{id=a}, MCSUser{id=b}])",
                only(() -> MCSocialCpp.getUsers(3, Arrays.asList("a", "b"))));
    }

    @Test
    public void postsAndOpenGraphGetNewIds() {
        assertTrue(only(() -> MCSocialCpp.postOnWall(1, new MCSPost("hi"))).startsWith("MCSocialCpp.onPostError(1, "));
        assertTrue(only(() -> MCSocialCpp.facebookOpenGraphTimeline(new MCSOpenGraphRequest("win", "level")))
                .startsWith("MCSocialCpp.onFacebookOpenGraphError("));
        MCSocialCpp.login(1);
        String post = only(() -> MCSocialCpp.postOnWall(1, new MCSPost("hi")));
        String dialog = only(() -> MCSocialCpp.postOnWallDialog(1, new MCSPost("hi")));
        String story = only(() -> MCSocialCpp.facebookOpenGraphTimeline(new MCSOpenGraphRequest("win", "level")));
        assertTrue(post, post.matches("MCSocialCpp\\.onPostSuccess\\(1, \\d+\\)"));
        assertTrue(dialog, dialog.matches("MCSocialCpp\\.onPostDialogSuccess\\(1, \\d+\\)"));
        assertTrue(story, story.matches("MCSocialCpp\\.onFacebookOpenGraphSuccess\\(\\d+\\)"));
        assertNotEquals(post.replaceAll("\\D", ""), dialog.replaceAll("\\D", ""));
    }

    @Test
    public void invitedUsersBecomeFriendsAndTwitterFollowers() {
        assertTrue(only(MCSocialCpp::twitterGetFollowersIds).startsWith("MCSocialCpp.onTwitterIdsError(true, "));
        MCSocialCpp.login(2);
        String invite = only(() -> MCSocialCpp.sendInvite(2, new MCSInvite("join", Arrays.asList("f1", "f2"))));
        assertTrue(invite, invite.matches("MCSocialCpp\\.onInviteSuccess\\(2, \\d+, \\[f1, f2\\]\\)"));
        assertEquals("MCSocialCpp.onFriendsIdsSuccess(2, [f1, f2])", only(() -> MCSocialCpp.getFriendsIds(2)));
        assertEquals("MCSocialCpp.onTwitterIdsSuccess(true, [f1, f2])", only(MCSocialCpp::twitterGetFollowersIds));
        assertEquals("MCSocialCpp.onTwitterIdsSuccess(false, [f1, f2])", only(MCSocialCpp::twitterGetFollowingsIds));
    }

    @Test
    public void achievementsAreKeptAndListedBack() {
        assertTrue(only(() -> MCSocialCpp.gamesAchievementAction(1, "a1", 0))
                .startsWith("MCSocialCpp.onGamesAchievementActionError(1, a1, "));
        MCSocialCpp.login(7);
        assertEquals(Arrays.asList("MCSocialCpp.onGamesAchievementActionSuccess(1, a1)",
                "MCSocialCpp.onGamesAchievementActionSuccess(2, a2)",
                "MCSocialCpp.onGamesAchievementActionSuccess(3, a3)",
                "MCSocialCpp.onGamesAchievementActionSuccess(3, a3)",
                "MCSocialCpp.onGamesAchievementActionSuccess(4, a4)"), calls(() -> {
                    MCSocialCpp.gamesAchievementAction(1, "a1", 0);
                    MCSocialCpp.gamesAchievementAction(2, "a2", 0);
                    MCSocialCpp.gamesAchievementAction(3, "a3", 2);
                    MCSocialCpp.gamesAchievementAction(3, "a3", 3);
                    MCSocialCpp.gamesAchievementAction(4, "a4", 7);
                    MCSocialCpp.gamesAchievementAction(9, "a5", 1);
                    MCSocialCpp.gamesShowAchievements();
                }));
        assertEquals("MCSocialCpp.onGamesAchievementListSuccess([MCSAchievement{id=a1, state=unlocked, steps=0}, "
                + "MCSAchievement{id=a2, state=revealed, steps=0}, MCSAchievement{id=a3, state=hidden, steps=5}, "
                + "MCSAchievement{id=a4, state=hidden, steps=7}])", only(() -> MCSocialCpp.gamesGetAchievementList(true)));
    }

    @Test
    public void leaderboardScoresAndPagesFromTheCursor() {
        assertTrue(only(() -> MCSocialCpp.gamesSubmitScore("lb", 30))
                .startsWith("MCSocialCpp.onGamesSubmitScoreError(lb, 30, "));
        MCSocialCpp.login(7);
        assertTrue(only(() -> MCSocialCpp.gamesGetCurrentPlayerScore("lb", 0, 0))
                .startsWith("MCSocialCpp.onGamesCurrentPlayerScoreError("));
        assertEquals(Arrays.asList("MCSocialCpp.onGamesSubmitScoreSuccess(lb, 30)",
                "MCSocialCpp.onGamesSubmitScoreSuccess(lb, 10)", "MCSocialCpp.onGamesSubmitScoreSuccess(lb, 20)"),
                calls(() -> {
                    MCSocialCpp.gamesSubmitScore("lb", 30);
                    MCSocialCpp.gamesSubmitScore("lb", 10);
                    MCSocialCpp.gamesSubmitScore("lb", 20);
                    MCSocialCpp.gamesShowLeaderboard("");
                }));
        assertEquals("MCSocialCpp.onGamesLeaderboardListSuccess([MCSLeaderboard{id=lb, scores=3}])",
                only(() -> MCSocialCpp.gamesGetLeaderboardList(false)));
        assertEquals("MCSocialCpp.onGamesCurrentPlayerScoreSuccess(MCSLeaderboardScore{leaderboard=lb, rank=1, value=30})",
                only(() -> MCSocialCpp.gamesGetCurrentPlayerScore("lb", 0, 0)));

        String first = only(() -> MCSocialCpp.gamesGetScores("lb", 2, 0, 0, 2, false));
        assertTrue(first, first.startsWith("MCSocialCpp.onGamesScoreListSuccess(lb, 2, [MCSLeaderboardScore{leaderboard=lb, "
                + "rank=1, value=30}, MCSLeaderboardScore{leaderboard=lb, rank=2, value=20}], "));
        String cursor = first.substring(first.lastIndexOf(", ") + 2, first.length() - 1);
        String more = only(() -> MCSocialCpp.gamesGetMoreScores(cursor, 2, 0));
        assertTrue(more, more.startsWith(
                "MCSocialCpp.onGamesScoreListSuccess(lb, 2, [MCSLeaderboardScore{leaderboard=lb, rank=3, value=10}], "));
        // An unknown cursor or list type is dropped without a callback.
        assertTrue(calls(() -> {
            MCSocialCpp.gamesGetMoreScores("no-such-cursor", 2, 0);
            MCSocialCpp.gamesGetScores("lb", 3, 0, 0, 2, false);
        }).isEmpty());
    }
}
