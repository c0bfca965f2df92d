/*
 * Stand-in for the native game libgame.so: every native method the Java side declares is defined
 * in the files beside this one, and each call goes with its arguments, as text, to the Java
 * recorder org.cocos2dx.lib.GameRecorder, which prints it and keeps it for tests.
 */
#ifndef GAME_H
#define GAME_H

#include <jni.h>

/*
 * Records the call "name(arg, ...)". Each letter of types reads one argument: i jint,
 * z jboolean, j jlong, o any object (its String.valueOf).
 */
void game_record(JNIEnv *env, const char *name, const char *types, ...);

#endif
