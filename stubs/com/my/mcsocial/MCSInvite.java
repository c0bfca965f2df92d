/* Stand-in for the MCSocial SDK: an invite to users; it gets its id when sent. */
package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

public class MCSInvite {
    private final String mText;
    private final List<String> mUserIds;
    String mInviteId;

    public MCSInvite(String text, List<String> userIds) {
        mText = text;
        mUserIds = new ArrayList<String>(userIds);
    }

    public String inviteId() {
        return mInviteId;
    }

    public List<String> invitedUserIds() {
        return mUserIds;
    }

    @Override
    public String toString() {
        return "MCSInvite{id=" + mInviteId + ", text=" + mText + ", users=" + mUserIds + "}";
    }
}
