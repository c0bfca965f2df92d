/* Stand-in for the MCSocial SDK: a Facebook Open Graph story; it gets its id when published. */
package com.my.mcsocial;

public class MCSOpenGraphRequest {
    private final String mAction;
    private final String mObject;
    String mRequestId;

    public MCSOpenGraphRequest(String action, String object) {
        mAction = action;
        mObject = object;
    }

    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public String toString() {
        return "MCSOpenGraphRequest{id=" + mRequestId + ", action=" + mAction + ", object=" + mObject + "}";
    }
}
