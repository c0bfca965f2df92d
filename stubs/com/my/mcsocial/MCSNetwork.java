/*
 * Stand-in for the MCSocial SDK: the in-memory state and answers shared by its networks. A login
 * gives the network's user (made at the first login) a fresh access token; every request made
 * while logged out fails. Requests arrive on the main thread; isLoggedIn and getAuthInfo may be
 * asked from any thread.
 */
package com.my.mcsocial;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

abstract class MCSNetwork extends MCSocial {
    private final int mSocialId;
    private final String mName;
    /** Users the player invited; offline every invite is accepted, so they become friends. */
    private final Set<String> mFriendIds = new LinkedHashSet<String>();
    private int mLastId;
    private volatile String mUserId;
    private volatile String mAccessToken;

    MCSNetwork(int socialId, String name) {
        mSocialId = socialId;
        mName = name;
    }

    /** A new id, unique within this network. */
    synchronized String newId() {
        return String.valueOf(++mLastId);
    }

    String userId() {
        return mUserId;
    }

    MCSocialException notLoggedIn() {
        return new MCSocialException(mName + ": not logged in");
    }

    @Override
    public int socialId() {
        return mSocialId;
    }

    @Override
    public void login(LoginCallback callback) {
        if (mUserId == null) {
            mUserId = newId();
        }
        mAccessToken = UUID.randomUUID().toString();
        callback.onSuccess(this);
    }

    @Override
    public void logout() {
        mAccessToken = null;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        String token = mAccessToken;
        return token == null ? null : new MCSAuthInfo(mUserId, token);
    }

    @Override
    public boolean isLoggedIn() {
        return mAccessToken != null;
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        getUser(mUserId, callback);
    }

    @Override
    public void getFriendsIds(UserIdsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(this, notLoggedIn());
            return;
        }
        callback.onSuccess(this, new ArrayList<String>(mFriendIds));
    }

    @Override
    public void getUser(String id, UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(this, notLoggedIn());
            return;
        }
        callback.onSuccess(this, new MCSUser(id));
    }

    @Override
    public void getUsers(List<String> ids, UserListCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(this, notLoggedIn());
            return;
        }
        List<MCSUser> users = new ArrayList<MCSUser>();
        for (String id : ids) {
            users.add(new MCSUser(id));
        }
        callback.onSuccess(this, users);
    }

    @Override
    public void postOnWall(MCSPost post, PostOnWallCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(this, notLoggedIn());
            return;
        }
        post.mPostId = newId();
        callback.onSuccess(this, post);
    }

    /** There is no dialog offline: the post goes out as if the player confirmed it. */
    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
        postOnWall(post, callback);
    }

    @Override
    public void sendInvite(MCSInvite invite, InviteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(this, notLoggedIn());
            return;
        }
        invite.mInviteId = newId();
        mFriendIds.addAll(invite.invitedUserIds());
        callback.onSuccess(this, invite);
    }
}
