/*
 * Feeds game-center data from server answers into an MRGSGameCenter data provider. init reads a
 * test-mode flag from sdkParams, creates the game center with it, and registers this module as
 * delegate under a test key or a regular key. onStart asks the provider to load data.
 * uploadFinished passes the answer's "response" map to proceedData, and uploadFailed reports
 * dataLoadingError.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.gc.MRGSGameCenter;

class MRGSGameCenterModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    private MRGSGameCenter gameCenter = null;

    public boolean init(MRGService mrgsService, Bundle options, Bundle sdkParams) {
        final boolean testMode = isTestMode(sdkParams);
        gameCenter = new MRGSGameCenter(MRGService.getAppContext(), testMode);
        mrgsService.registerTransferManagerDelegate(testMode ? "iuas_test_gamecenter" : "iuas_get_gamecenter", this);
        return true;
    }

    /**
     * Returns true only when sdkParams has a "MRGSGameCenter" bundle whose "testMode" is true. A
     * missing params bundle, sub-bundle or key gives false.
     */
    private boolean isTestMode(Bundle sdkParams) {
        if (sdkParams == null) {
            return false;
        }
        Bundle gcOptions = sdkParams.getBundle("MRGSGameCenter");
        if (gcOptions == null) {
            return false;
        }
        return gcOptions.getBoolean("testMode", false);
    }

    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    /**
     * Has no null check, so it relies on init having created gameCenter first.
     */
    public void onStart(Activity activity) {
        gameCenter.getDataProvider().loadData(false);
    }

    @Override
    public void onStop(Activity activity) {
        // do nothing
    }

    @Override
    public void onAppStart(Activity activity) {
        // do nothing
    }

    @Override
    public void onAppStop(Activity activity) {
        // do nothing
    }

    @Override
    public void uploadFinished(final String answer, final MRGSMap params) {
        final MRGSMap answerMap = MRGSJson.mapWithString(answer);
        if (answerMap == null) {
            return;
        }
        // A "response" that is absent or not a map is ignored, and the provider is not told about
        // it.
        if (answerMap.containsKey("response")
                && gameCenter != null
                && answerMap.get("response") instanceof MRGSMap) {
            gameCenter.getDataProvider().proceedData((MRGSMap) answerMap.get("response"));
        }
    }

    @Override
    public void uploadFailed(final MRGSMap parsedData, final String error, final MRGSMap requestParams) {
        MRGSLog.error("MRGSGameCenterModule.uploadFailed error = " + error);
        if (gameCenter != null) {
            gameCenter.getDataProvider().dataLoadingError();
        }
    }

    public String getBuild() {
        return MRGSGameCenterVersion.FRAMEWORK_BUILD;
    }

    public String getName() {
        return "MRGSGameCenterModule";
    }

    public String getVersion() {
        return MRGSGameCenterVersion.FRAMEWORK_VERSION;
    }

}
