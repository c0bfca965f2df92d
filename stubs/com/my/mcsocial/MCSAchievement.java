/* Stand-in for the MCSocial SDK: a Google Play Games achievement with its state and steps. */
package com.my.mcsocial;

public class MCSAchievement {
    static final String STATE_HIDDEN = "hidden";
    static final String STATE_REVEALED = "revealed";
    static final String STATE_UNLOCKED = "unlocked";

    private final String mId;
    String mState = STATE_HIDDEN;
    int mSteps;

    MCSAchievement(String id) {
        mId = id;
    }

    @Override
    public String toString() {
        return "MCSAchievement{id=" + mId + ", state=" + mState + ", steps=" + mSteps + "}";
    }
}
