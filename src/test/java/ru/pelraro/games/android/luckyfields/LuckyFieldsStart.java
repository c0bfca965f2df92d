/*
 * Launches LuckyFields once as a walkthrough rather than as a set of checks. It waits until the
 * game has been asked to start and MRGS has sent its first applicationRun. It then prints the
 * recorded game calls, every server request with its answer, and the window's view tree.
 */
package ru.pelraro.games.android.luckyfields;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.cocos2dx.lib.GameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import mrgs.server.MRGSServer;

/**
 * The start (README): LuckyFields created, started and resumed as Android does, against the MRGS
 * server stand-in and with the native-game stand-in loaded. Prints the app's log, the calls the
 * game received, what reached the server and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LuckyFieldsStart {
    @Test
    public void start() throws Exception {
        // The app's log goes to standard output only while the launch runs. Clearing the stream
        // afterwards keeps the printout below free of log lines.
        ShadowLog.stream = System.out;
        LuckyFields game = LaunchedGame.launch();
        LaunchedGame.awaitCall("Cocos2dxActivity.startGame(");
        LaunchedGame.awaitRequest("applicationRun", 1);
        ShadowLog.stream = null;

        System.out.println("\n== Calls the game received");
        GameRecorder.calls().forEach(call -> System.out.println("  " + call));
        System.out.println("\n== Requests the MRGS server received");
        for (MRGSServer.Request request : LaunchedGame.server.requests()) {
            System.out.println("  " + request.method + " " + request.path + " " + request.query.get("action") + " -> " + request.answer);
        }
        System.out.println("\n== Screen");
        print(game.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // print walks the view tree depth first and writes one line per view, indented two more
        // spaces per level. For example, a hidden FrameLayout 1080 wide and 0 high prints as
        // "FrameLayout (hidden) 1080x0".
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String image = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? " image" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + text + image + shown
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
