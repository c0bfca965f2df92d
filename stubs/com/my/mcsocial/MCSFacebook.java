/* Stand-in for the MCSocial SDK: the Facebook network (social id 1), plain and offline. */
package com.my.mcsocial;

public class MCSFacebook extends MCSNetwork {
    private static final MCSFacebook sInstance = new MCSFacebook();

    public interface OpenGraphCallback {
        void onSuccess(MCSOpenGraphRequest request);
        void onError(MCSocialException ex);
    }

    private MCSFacebook() {
        super(1, "Facebook");
    }

    public static MCSFacebook instance() {
        return sInstance;
    }

    /** The published story gets a new id, set on the request handed back. */
    public void publishOpenGraphTimeline(MCSOpenGraphRequest request, OpenGraphCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }
        request.mRequestId = newId();
        callback.onSuccess(request);
    }
}
