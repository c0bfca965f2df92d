/*
 * Stand-in for the cocos2d-x engine activity. No GL and no native call of its own: init() gives
 * the content view the splash and dialogs sit on, with a plain view standing for the GL view,
 * runOnGLThread runs work in order on one thread standing in for the GL thread, and
 * startGame/stopGame tell the native-game recorder.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxActivity extends Activity {
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "GLThread");
            thread.setDaemon(true);
            return thread;
        }
    });
    private View glSurfaceView;

    public void init() {
        FrameLayout frameLayout = new FrameLayout(this);
        glSurfaceView = new View(this);
        frameLayout.addView(glSurfaceView);
        setContentView(frameLayout);
    }

    public View getGLSurfaceView() {
        return glSurfaceView;
    }

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }

    public void startGame() {
        GameRecorder.record("Cocos2dxActivity.startGame()");
    }

    public void stopGame() {
        GameRecorder.record("Cocos2dxActivity.stopGame()");
    }
}
