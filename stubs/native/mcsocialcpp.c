/* Stand-in for the native game libgame.so: natives of com.my.mcsocial.MCSocialCpp. */
#include "game.h"

#define MC(m) Java_com_my_mcsocial_MCSocialCpp_##m

JNIEXPORT void JNICALL MC(onLoginSuccess)(JNIEnv *env, jclass c, jint socialId)
{ game_record(env, "MCSocialCpp.onLoginSuccess", "i", socialId); }

JNIEXPORT void JNICALL MC(onLoginError)(JNIEnv *env, jclass c, jint socialId, jobject ex)
{ game_record(env, "MCSocialCpp.onLoginError", "io", socialId, ex); }

JNIEXPORT void JNICALL MC(onUserSuccess)(JNIEnv *env, jclass c, jint socialId, jobject user)
{ game_record(env, "MCSocialCpp.onUserSuccess", "io", socialId, user); }

JNIEXPORT void JNICALL MC(onUserError)(JNIEnv *env, jclass c, jint socialId, jobject ex)
{ game_record(env, "MCSocialCpp.onUserError", "io", socialId, ex); }

JNIEXPORT void JNICALL MC(onCurrentUserSuccess)(JNIEnv *env, jclass c, jint socialId, jobject user)
{ game_record(env, "MCSocialCpp.onCurrentUserSuccess", "io", socialId, user); }

JNIEXPORT void JNICALL MC(onCurrentUserError)(JNIEnv *env, jclass c, jint socialId, jobject ex)
{ game_record(env, "MCSocialCpp.onCurrentUserError", "io", socialId, ex); }

JNIEXPORT void JNICALL MC(onUsersSuccess)(JNIEnv *env, jclass c, jint socialId, jobject user)
{ game_record(env, "MCSocialCpp.onUsersSuccess", "io", socialId, user); }

JNIEXPORT void JNICALL MC(onUsersError)(JNIEnv *env, jclass c, jint socialId, jobject ex)
{ game_record(env, "MCSocialCpp.onUsersError", "io", socialId, ex); }

JNIEXPORT void JNICALL MC(onFriendsIdsSuccess)(JNIEnv *env, jclass c, jint socialId, jobject user)
{ game_record(env, "MCSocialCpp.onFriendsIdsSuccess", "io", socialId, user); }

JNIEXPORT void JNICALL MC(onFriendsIdsError)(JNIEnv *env, jclass c, jint socialId, jobject ex)
{ game_record(env, "MCSocialCpp.onFriendsIdsError", "io", socialId, ex); }

JNIEXPORT void JNICALL MC(onInviteSuccess)(JNIEnv *env, jclass c, jint socialId, jstring inviteId,
        jobject userIds)
{ game_record(env, "MCSocialCpp.onInviteSuccess", "ioo", socialId, inviteId, userIds); }

JNIEXPORT void JNICALL MC(onInviteError)(JNIEnv *env, jclass c, jint socialId, jobject ex)
{ game_record(env, "MCSocialCpp.onInviteError", "io", socialId, ex); }

JNIEXPORT void JNICALL MC(onPostSuccess)(JNIEnv *env, jclass c, jint socialId, jstring postId)
{ game_record(env, "MCSocialCpp.onPostSuccess", "io", socialId, postId); }

JNIEXPORT void JNICALL MC(onPostError)(JNIEnv *env, jclass c, jint socialId, jobject ex)
{ game_record(env, "MCSocialCpp.onPostError", "io", socialId, ex); }

JNIEXPORT void JNICALL MC(onPostDialogSuccess)(JNIEnv *env, jclass c, jint socialId, jstring postId)
{ game_record(env, "MCSocialCpp.onPostDialogSuccess", "io", socialId, postId); }

JNIEXPORT void JNICALL MC(onPostDialogError)(JNIEnv *env, jclass c, jint socialId, jobject ex)
{ game_record(env, "MCSocialCpp.onPostDialogError", "io", socialId, ex); }

JNIEXPORT void JNICALL MC(onFacebookOpenGraphSuccess)(JNIEnv *env, jclass c, jstring requestId)
{ game_record(env, "MCSocialCpp.onFacebookOpenGraphSuccess", "o", requestId); }

JNIEXPORT void JNICALL MC(onFacebookOpenGraphError)(JNIEnv *env, jclass c, jobject ex)
{ game_record(env, "MCSocialCpp.onFacebookOpenGraphError", "o", ex); }

JNIEXPORT void JNICALL MC(onTwitterIdsSuccess)(JNIEnv *env, jclass c, jboolean isFollowers,
        jobject ids)
{ game_record(env, "MCSocialCpp.onTwitterIdsSuccess", "zo", isFollowers, ids); }

JNIEXPORT void JNICALL MC(onTwitterIdsError)(JNIEnv *env, jclass c, jboolean isFollowers,
        jobject ex)
{ game_record(env, "MCSocialCpp.onTwitterIdsError", "zo", isFollowers, ex); }

JNIEXPORT void JNICALL MC(onGamesAchievementListSuccess)(JNIEnv *env, jclass c,
        jobject achievements)
{ game_record(env, "MCSocialCpp.onGamesAchievementListSuccess", "o", achievements); }

JNIEXPORT void JNICALL MC(onGamesAchievementListError)(JNIEnv *env, jclass c, jobject ex)
{ game_record(env, "MCSocialCpp.onGamesAchievementListError", "o", ex); }

JNIEXPORT void JNICALL MC(onGamesAchievementActionSuccess)(JNIEnv *env, jclass c, jint action,
        jstring achievementId)
{ game_record(env, "MCSocialCpp.onGamesAchievementActionSuccess", "io", action, achievementId); }

JNIEXPORT void JNICALL MC(onGamesAchievementActionError)(JNIEnv *env, jclass c, jint action,
        jstring achievementId, jobject ex)
{ game_record(env, "MCSocialCpp.onGamesAchievementActionError", "ioo", action, achievementId, ex); }

JNIEXPORT void JNICALL MC(onGamesLeaderboardListSuccess)(JNIEnv *env, jclass c,
        jobject leaderboards)
{ game_record(env, "MCSocialCpp.onGamesLeaderboardListSuccess", "o", leaderboards); }

JNIEXPORT void JNICALL MC(onGamesLeaderboardListError)(JNIEnv *env, jclass c, jobject ex)
{ game_record(env, "MCSocialCpp.onGamesLeaderboardListError", "o", ex); }

JNIEXPORT void JNICALL MC(onGamesCurrentPlayerScoreSuccess)(JNIEnv *env, jclass c, jobject score)
{ game_record(env, "MCSocialCpp.onGamesCurrentPlayerScoreSuccess", "o", score); }

JNIEXPORT void JNICALL MC(onGamesCurrentPlayerScoreError)(JNIEnv *env, jclass c, jobject ex)
{ game_record(env, "MCSocialCpp.onGamesCurrentPlayerScoreError", "o", ex); }

JNIEXPORT void JNICALL MC(onGamesSubmitScoreSuccess)(JNIEnv *env, jclass c, jstring leaderboardId,
        jlong score)
{ game_record(env, "MCSocialCpp.onGamesSubmitScoreSuccess", "oj", leaderboardId, score); }

JNIEXPORT void JNICALL MC(onGamesSubmitScoreError)(JNIEnv *env, jclass c, jstring leaderboardId,
        jlong score, jobject ex)
{ game_record(env, "MCSocialCpp.onGamesSubmitScoreError", "ojo", leaderboardId, score, ex); }

JNIEXPORT void JNICALL MC(onGamesScoreListSuccess)(JNIEnv *env, jclass c, jstring id, jint type,
        jobject scores, jstring cursor)
{ game_record(env, "MCSocialCpp.onGamesScoreListSuccess", "oioo", id, type, scores, cursor); }

JNIEXPORT void JNICALL MC(onGamesScoreListError)(JNIEnv *env, jclass c, jstring id, jint type,
        jobject ex)
{ game_record(env, "MCSocialCpp.onGamesScoreListError", "oio", id, type, ex); }
