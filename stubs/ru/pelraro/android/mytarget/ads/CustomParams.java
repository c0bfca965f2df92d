/* Stand-in for the myTarget SDK's custom request parameters (ru.pelraro.android.mytarget.ads.CustomParams). */
package ru.pelraro.android.mytarget.ads;

import java.util.HashMap;
import java.util.Map;

/** Keeps the ids an ad request would carry. */
public class CustomParams {
    private final Map<String, String> params = new HashMap<>();

    public void setMrgsAppId(String appId) {
        params.put("mrgs_app_id", appId);
    }

    public void setMrgsId(String mrgsId) {
        params.put("mrgs_id", mrgsId);
    }

    public void setMrgsUserId(String userId) {
        params.put("mrgs_user_id", userId);
    }
}
