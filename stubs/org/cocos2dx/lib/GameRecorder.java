/*
 * Stand-in for the native game (libgame.so): the C files in stubs/native hand every native call
 * the Java side makes, with its arguments as text, to this recorder, which prints it and keeps it
 * so runs and tests can read what the game received.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public final class GameRecorder {
    private static final List<String> calls = new ArrayList<>();

    private GameRecorder() {
    }

    /** Called from native code with "Class.method(arg, ...)". */
    public static void record(String call) {
        System.out.println("[game] " + call);
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** The calls received so far, oldest first. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }
}
