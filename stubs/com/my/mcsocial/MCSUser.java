/* Stand-in for the MCSocial SDK: a network's user. */
package com.my.mcsocial;

public class MCSUser {
    private final String mId;

    MCSUser(String id) {
        mId = id;
    }

    @Override
    public String toString() {
        return "MCSUser{id=" + mId + "}";
    }
}
