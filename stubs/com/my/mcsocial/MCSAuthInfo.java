/* Stand-in for the MCSocial SDK: the user id and access token of a login. */
package com.my.mcsocial;

public class MCSAuthInfo {
    final String mUserId;
    private final String mAccessToken;

    MCSAuthInfo(String userId, String accessToken) {
        mUserId = userId;
        mAccessToken = accessToken;
    }

    @Override
    public String toString() {
        return "MCSAuthInfo{userId=" + mUserId + ", accessToken=" + mAccessToken + "}";
    }
}
