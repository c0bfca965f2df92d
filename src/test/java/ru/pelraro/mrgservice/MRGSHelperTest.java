/*
 * Exercises MRGSHelper's user, report and device calls on a game started by LaunchedGame.launch.
 * It checks the requests the game sends through the server object LaunchedGame exposes, which
 * keeps each request by action. Tests that index requests first note how many of that action are
 * already recorded, so their indexes point only at requests their own calls caused. User state
 * sits in the MRGSUsers instance, and one test reads it back from storage after MRGService.onStop.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.awaitRequest;
import static ru.pelraro.games.android.luckyfields.LaunchedGame.server;

import android.accounts.Account;
import android.accounts.AccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.games.android.luckyfields.LaunchedGame;
import ru.pelraro.games.android.luckyfields.LuckyFields;

/** MRGSHelper's user, report and device entry points as the launched game calls them. */
@RunWith(RobolectricTestRunner.class)
public class MRGSHelperTest {

    @Test
    public void authorizeUserRegistersReplacesAndKeepsTheUserAcrossRestart() {
        LuckyFields game = LaunchedGame.launch();
        // Baselines, because the launch itself may already have sent some of these actions; every
        // index below is offset by them.
        int registers = server.requests("userRegister").size();
        int logins = server.requests("userLogin").size();
        int deletes = server.requests("userDelete").size();

        // Authorizing player1 twice and then player2 must give one register and one login per
        // distinct user. The second player1 call adds nothing, and player2 replaces player1, which
        // is deleted.
        MRGSHelper.authorizeUser("player1");
        MRGSHelper.authorizeUser("player1");
        MRGSHelper.authorizeUser("player2");
        // Waiting for the (logins + 2)-th login proves there were two logins, and since the second
        // is player2, the repeated player1 call sent none.
        assertEquals("player2", awaitRequest("userLogin", logins + 2).form.get("user[userId]"));
        assertEquals("player1", server.requests("userLogin").get(logins).form.get("user[userId]"));
        assertEquals("player1", server.requests("userRegister").get(registers).form.get("user[userId]"));
        // Sent as registered, not with the login time the login that follows writes into the user.
        assertEquals("0", server.requests("userRegister").get(registers).form.get("user[loginTime]"));
        assertEquals("player1", server.requests("userDelete").get(deletes).form.get("user[userId]"));
        assertEquals(registers + 2, server.requests("userRegister").size());

        // onStop stores the user list, which loadUsersInfo reads back: one entry, in slot 1,
        // holding player2.
        MRGService.instance().onStop(game);
        MRGSMap stored = MRGSUsers.instance().loadUsersInfo();
        assertEquals(1, stored.size());
        assertEquals("player2", ((MRGSMap) stored.get(1)).get("userId"));
    }

    @Test
    public void aRemovedUserStaysRemovedAfterLogout() {
        LaunchedGame.launch();
        MRGSHelper.authorizeUser("leaving");
        MRGSUsers users = MRGSUsers.instance();
        users.removeUser("leaving");
        // Logging out after the removal must not bring the removed user back.
        users.logoutCurrentUser();
        assertTrue(users.getAllUsers().isEmpty());
    }

    @Test
    public void aFullUserListTakesNoOtherUser() {
        LaunchedGame.launch();
        MRGSUsers users = MRGSUsers.instance();
        List<String> added = new ArrayList<>();
        // Registering until registerNewUser returns null fills every slot the list has.
        for (String id; (id = users.registerNewUser()) != null; ) {
            added.add(id);
        }
        String occupant = (String) ((MRGSMap) users.getUsersInfo().get(3)).get("userId");
        // With slot 3 taken, registering into it returns null and leaves its occupant in place.
        assertNull(users.registerNewUserInSlot(3));
        assertEquals(occupant, ((MRGSMap) users.getUsersInfo().get(3)).get("userId"));
        // Removes the users this test added from the shared MRGSUsers instance.
        for (String id : added) {
            users.removeUser(id);
        }
    }

    @Test
    public void payLogAndCrashReportsReachTheServer() {
        LaunchedGame.launch();
        int reports = server.requests("HandleException").size();
        MRGSPayLog.log("Billing ", "purchase started");
        MRGSPayLog.instance().sendToServer("receipt refused");
        MRGSHelper.sendHandleException("native crash");

        // The pay log goes first. Its Description is the reason passed to sendToServer, a newline,
        // then each logged line as a bracketed time, " - [tag]:" and the message, so the tag's
        // trailing space survives inside the brackets.
        Map<String, String> payLog = awaitRequest("HandleException", reports + 1).form;
        assertEquals("MRGSPayLog", payLog.get("Reason"));
        assertTrue(payLog.get("Description"), payLog.get("Description").startsWith("receipt refused\n["));
        assertTrue(payLog.get("Description"), payLog.get("Description").endsWith(" - [Billing ]:purchase started\n"));
        // The crash report is the next HandleException after the pay log, with Reason CppCrash.
        Map<String, String> crash = awaitRequest("HandleException", reports + 2).form;
        assertEquals("native crash", crash.get("Description"));
        assertEquals("CppCrash", crash.get("Reason"));
    }

    @Test
    public void deviceQueries() {
        LuckyFields game = LaunchedGame.launch();
        String udid = MRGSHelper.getOpenUDID();
        assertEquals(32, udid.length());
        assertEquals(udid, MRGSHelper.getOpenUDID());
        assertTrue(MRGSHelper.getReachability() > 0);
        assertTrue(MRGSHelper.getModelName().length() > 0);
        // With no account registered, the primary Google account is an empty string; once a
        // com.google account exists, its name is returned.
        assertEquals("", MRGSHelper.getGoogleAccountPrimary());
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@example.com", "com.google"));
        assertEquals("player@example.com", MRGSHelper.getGoogleAccountPrimary());
    }
}
