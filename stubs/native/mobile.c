/* Stand-in for the native game libgame.so: natives of Utils and WebViewWrapper. */
#include "game.h"

#define UT(m) Java_ru_pelraro_games_mobile_utils_Utils_##m
#define WV(m) Java_ru_pelraro_games_mobile_webview_WebViewWrapper_##m

JNIEXPORT void JNICALL UT(startingActivityFailedCheck)(JNIEnv *env, jclass c)
{ game_record(env, "Utils.startingActivityFailedCheck", ""); }

JNIEXPORT void JNICALL UT(onBeforePauseNative)(JNIEnv *env, jclass c)
{ game_record(env, "Utils.onBeforePauseNative", ""); }

JNIEXPORT void JNICALL WV(onBackClicked)(JNIEnv *env, jclass c)
{ game_record(env, "WebViewWrapper.onBackClicked", ""); }

JNIEXPORT void JNICALL WV(onPageLoadComplete)(JNIEnv *env, jclass c, jstring url)
{ game_record(env, "WebViewWrapper.onPageLoadComplete", "o", url); }

/* The game lets every page load: a plain false. */
JNIEXPORT jboolean JNICALL WV(onPageLoadStart)(JNIEnv *env, jclass c, jstring url)
{
    game_record(env, "WebViewWrapper.onPageLoadStart", "o", url);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL WV(onError)(JNIEnv *env, jclass c, jint code, jstring description, jstring url)
{ game_record(env, "WebViewWrapper.onError", "ioo", code, description, url); }

JNIEXPORT void JNICALL WV(onLoadResource)(JNIEnv *env, jclass c, jstring url)
{ game_record(env, "WebViewWrapper.onLoadResource", "o", url); }
