/* Stand-in for the native game libgame.so: natives of ru.pelraro.games.android.luckyfields. */
#include "game.h"

#define LF(m) Java_ru_pelraro_games_android_luckyfields_##m

JNIEXPORT void JNICALL LF(LuckyFields_nativeCheckLibrary)(JNIEnv *env, jclass c)
{ game_record(env, "LuckyFields.nativeCheckLibrary", ""); }

JNIEXPORT void JNICALL LF(SupersonicInterstitialListener_onInterstitialEnded)(JNIEnv *env, jclass c)
{ game_record(env, "SupersonicInterstitialListener.onInterstitialEnded", ""); }

JNIEXPORT void JNICALL LF(SupersonicInterstitialListener_onInterstitialError)(JNIEnv *env, jclass c,
        jint code, jstring message)
{ game_record(env, "SupersonicInterstitialListener.onInterstitialError", "io", code, message); }

/* The game's user id: a plain value. */
JNIEXPORT jint JNICALL LF(AdHelper_getUserId)(JNIEnv *env, jclass c)
{
    game_record(env, "AdHelper.getUserId", "");
    return 1001;
}

JNIEXPORT void JNICALL LF(AdHelper_onVideoFinished)(JNIEnv *env, jclass c)
{ game_record(env, "AdHelper.onVideoFinished", ""); }
