/* Stand-in for the native game libgame.so: natives of ru.pelraro.mrgservice.MRGSHelper. */
#include "game.h"

#define MH(m) Java_ru_pelraro_mrgservice_MRGSHelper_##m

JNIEXPORT void JNICALL MH(onAdmanLoadComplete)(JNIEnv *env, jclass c, jint type, jboolean notification)
{ game_record(env, "MRGSHelper.onAdmanLoadComplete", "iz", type, notification); }

JNIEXPORT void JNICALL MH(onAdmanViewComplete)(JNIEnv *env, jclass c, jint type)
{ game_record(env, "MRGSHelper.onAdmanViewComplete", "i", type); }

JNIEXPORT void JNICALL MH(onAdmanNoAd)(JNIEnv *env, jclass c, jint type)
{ game_record(env, "MRGSHelper.onAdmanNoAd", "i", type); }

JNIEXPORT void JNICALL MH(onBuyFinished)(JNIEnv *env, jobject self, jboolean success, jstring sku)
{ game_record(env, "MRGSHelper.onBuyFinished", "zo", success, sku); }

JNIEXPORT void JNICALL MH(onFocusChanged)(JNIEnv *env, jobject self, jboolean hasFocus)
{ game_record(env, "MRGSHelper.onFocusChanged", "z", hasFocus); }

JNIEXPORT void JNICALL MH(productsLoadDidFinish)(JNIEnv *env, jobject self, jstring json)
{ game_record(env, "MRGSHelper.productsLoadDidFinish", "o", json); }

JNIEXPORT void JNICALL MH(serverData)(JNIEnv *env, jobject self, jstring json)
{ game_record(env, "MRGSHelper.serverData", "o", json); }

JNIEXPORT void JNICALL MH(promoBanners)(JNIEnv *env, jobject self, jstring json)
{ game_record(env, "MRGSHelper.promoBanners", "o", json); }

JNIEXPORT void JNICALL MH(createPromoCodeSuccessful)(JNIEnv *env, jobject self, jstring promo)
{ game_record(env, "MRGSHelper.createPromoCodeSuccessful", "o", promo); }

JNIEXPORT void JNICALL MH(createPromoCodeFailed)(JNIEnv *env, jobject self, jstring error)
{ game_record(env, "MRGSHelper.createPromoCodeFailed", "o", error); }

JNIEXPORT void JNICALL MH(getAllPromoCodesSuccessful)(JNIEnv *env, jobject self, jstring promos)
{ game_record(env, "MRGSHelper.getAllPromoCodesSuccessful", "o", promos); }
