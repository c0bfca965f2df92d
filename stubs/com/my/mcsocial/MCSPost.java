/* Stand-in for the MCSocial SDK: a wall post; it gets its id when posted. */
package com.my.mcsocial;

public class MCSPost {
    private final String mText;
    String mPostId;

    public MCSPost(String text) {
        mText = text;
    }

    public String postId() {
        return mPostId;
    }

    @Override
    public String toString() {
        return "MCSPost{id=" + mPostId + ", text=" + mText + "}";
    }
}
