/*
 * Stand-in for the MCSocial SDK (social sign-in): the base of every network. Plain and offline;
 * the networks keep their state in memory (see MCSNetwork).
 */
package com.my.mcsocial;

import android.content.Context;
import android.util.Log;

import java.util.List;

public abstract class MCSocial {
    static final String LOG_TAG = "MCSocial";

    public interface LoginCallback {
        void onSuccess(MCSocial social);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface UserCallback {
        void onSuccess(MCSocial social, MCSUser user);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface UserListCallback {
        void onSuccess(MCSocial social, List<MCSUser> users);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface UserIdsCallback {
        void onSuccess(MCSocial social, List<String> ids);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface InviteCallback {
        void onSuccess(MCSocial social, MCSInvite invite);
        void onError(MCSocial social, MCSocialException ex);
    }

    public interface PostOnWallCallback {
        void onSuccess(MCSocial social, MCSPost post);
        void onError(MCSocial social, MCSocialException ex);
    }

    /** Nothing to set up offline: the networks need no keys or servers here. */
    public static void init(Context context) {
        Log.i(LOG_TAG, "init(" + context.getPackageName() + ")");
    }

    public abstract int socialId();
    public abstract void login(LoginCallback callback);
    public abstract void logout();
    public abstract MCSAuthInfo getAuthInfo();
    public abstract boolean isLoggedIn();
    public abstract void getCurrentUser(UserCallback callback);
    public abstract void getFriendsIds(UserIdsCallback callback);
    public abstract void getUser(String id, UserCallback callback);
    public abstract void postOnWall(MCSPost post, PostOnWallCallback callback);
    public abstract void postOnWallDialog(MCSPost post, PostOnWallCallback callback);
    public abstract void sendInvite(MCSInvite invite, InviteCallback callback);
    public abstract void getUsers(List<String> ids, UserListCallback callback);
}
