/* Stand-in for the Fyber SDK's ad request callback (com.fyber.requesters.RequestCallback). */
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {
    void onRequestError(RequestError error);
    void onAdAvailable(Intent intent);
    void onAdNotAvailable(AdFormat adFormat);
}
