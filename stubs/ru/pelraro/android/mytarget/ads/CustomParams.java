/*
 * Stand-in for the myTarget SDK's custom request parameters (ru.pelraro.android.mytarget.ads.CustomParams).
 * No ad request is made here, so the setters have empty bodies.
 */
package ru.pelraro.android.mytarget.ads;

public class CustomParams {
    public void setMrgsAppId(String appId) {
    }

    public void setMrgsId(String mrgsId) {
    }

    public void setMrgsUserId(String userId) {
    }
}
