/*
 * Registers a module that keeps an ordered list of advert handlers and routes server answers for
 * two campaign request types to one of them. init stores the instance in a static field that
 * isInitialized and getInstance read, so both report nothing until init has run. addAdvertising
 * appends a handler and returns its position. A request can carry that position under
 * SENDING_PARAMS/advertisingid, and uploadFinished uses it to pick the same handler back.
 * Lifecycle callbacks and upload failures do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    private static MRGSAdvertisingModule self;

    static boolean isInitialized() {
        return self != null;
    }

    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    /**
     * Handlers in registration order. An index handed out by addAdvertising stays valid because
     * this class only appends to the list and never removes from it.
     */
    private ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    int addAdvertising(MRGSAdvertImpl advert) {
        _mrgsAdverts.add(advert);
        // Index of the handler just added; for example, the third call returns 2.
        return _mrgsAdverts.size() - 1;
    }

    MRGSAdvertImpl getAdvertising(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
        return _mrgsAdverts.get(index);
    }

    int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    @Override
    public String getName() {
        return MRGSAdvertisingModule.class.getSimpleName();
    }

    @Override
    public String getVersion() {
        return "4.2.5";
    }

    @Override
    public String getBuild() {
        return "11298";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService mrgsService, Bundle options, Bundle sdkParams) {
        self = this;
        // Runs after self is set, so getInstance already returns this module at this point.
        MRGSAdvertisingFactory.createMRGSAdvertising(false);

        // Answers to both campaign request types arrive in uploadFinished below.
        mrgsService.registerTransferManagerDelegate("iuas_check_campaign", this);
        mrgsService.registerTransferManagerDelegate("iuas_test_campaign", this);

        return true;
    }

    @Override
    public void onStart(Activity appContext) {

    }

    @Override
    public void onStop(Activity appContext) {

    }

    @Override
    public void onAppStart(Activity appContext) {

    }

    @Override
    public void onAppStop(Activity appContext) {

    }

    @Override
    public void uploadFinished(String strData, MRGSMap params) {
        MRGSMap data = MRGSJson.mapWithString(strData);
        if (data != null) {
            // Only answers that carry a response are handled, and only when at least one handler
            // exists, because the first handler is the fallback.
            if (data.containsKey("response") && _mrgsAdverts.size() > 0) {
                MRGSAdvertImpl ap = _mrgsAdverts.get(0);
                Object advertisingId = params.getFromPath("SENDING_PARAMS", "advertisingid");
                // A value that is not an Integer, or an index past the end, keeps the first
                // handler; for example, advertisingid 5 with two handlers goes to handler 0.
                if (advertisingId != null && advertisingId instanceof Integer) {
                    int idx = (Integer) advertisingId;
                    if (idx < _mrgsAdverts.size()) {
                        ap = _mrgsAdverts.get(idx);
                    }
                }

                boolean roller = false;
                // roller is true only when response_type equals the string roller.
                if (data.containsKey("response_type") && data.get("response_type").equals("roller")) {
                    roller = true;
                }

                Object response = data.get("response");
                // A response that is not a map is dropped without logging.
                if (response != null && response instanceof MRGSMap) {
                    ap.processContentCheck((MRGSMap) data.get("response"), roller);
                }
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap parsedData, String error, MRGSMap requestParams) {

    }
}
