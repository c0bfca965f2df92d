/*
 * Asks the MRGS server for two payloads, the game's server data and its promo banners, and passes
 * each answer on to one delegate. instance() registers the singleton with MRGSTransferManager for
 * both actions. loadData and loadPromoBanner queue requests marked to go out at once.
 * uploadFinished then gets the answer on the main thread, parses the JSON and hands its "response"
 * map to the delegate callback that matches the request's action. Probe requests from loadFakeData
 * and answers that are not maps are logged and dropped.
 */
package ru.pelraro.mrgservice;

/**
 * Loads the game's server data (after each user login) and its promo banners (at every start and
 * resume) from the MRGS server, and hands the "response" of each answer to the delegate.
 */
public class MRGSServerData implements MRGSTransferManager.MRGSTransferManagerDelegate {
    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }

    static final String ACTION_SERVER_DATA = "ServerData";
    static final String ACTION_PROMO_BANNERS = "PromoBanners";

    private static MRGSServerData _instance;
    private MRGSServerDataDelegate _delegate;

    /**
     * Synchronized so the two registrations happen once; registering a second instance would route
     * every answer to both.
     */
    public static synchronized MRGSServerData instance() {
        if (_instance == null) {
            _instance = new MRGSServerData();
            MRGSTransferManager.registerDelegate(ACTION_SERVER_DATA, _instance);
            MRGSTransferManager.registerDelegate(ACTION_PROMO_BANNERS, _instance);
        }
        return _instance;
    }

    /**
     * A null delegate is allowed: every answer is then logged in uploadFinished and not passed on.
     */
    void setDelegate(MRGSServerDataDelegate delegate) {
        _delegate = delegate;
    }

    public void loadData() {
        send(ACTION_SERVER_DATA);
    }

    public void loadPromoBanner() {
        send(ACTION_PROMO_BANNERS);
    }

    /**
     * A server-data request that only probes the network (the integration check).
     */
    void loadFakeData() {
        // No SEND_NOW here, so the probe waits about one second in the buffer with other requests
        // instead of going out alone.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION_SERVER_DATA).addObject("fake", 1));
        request.addObject("POST", new MRGSMap());
        MRGSTransferManager.addToSendingBuffer(request);
    }

    private void send(String action) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.addObject("POST", new MRGSMap());
        // SEND_NOW makes addToSendingBuffer run the send task at once instead of waiting for the
        // buffered batch.
        request.addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public void uploadFinished(String answer, MRGSMap request) {
        MRGSMap get = (MRGSMap) request.get("GET");
        // A missing or non-JSON answer leaves answerMap null, which the check below catches
        // through the instanceof test on response.
        MRGSMap answerMap = MRGSJson.mapWithString(answer);
        Object response = answerMap == null ? null : answerMap.get("response");
        if (_delegate == null || get.containsKey("fake") || !(response instanceof MRGSMap)) {
            MRGSLog.v("MRGSServerData answer not passed on: " + answer);
            return;
        }
        // Only the two actions are registered for this delegate, so any answer whose action is not
        // ServerData is a promo-banner answer.
        if (ACTION_SERVER_DATA.equals(get.get("action"))) {
            _delegate.loadServerDataDidFinished((MRGSMap) response);
        } else {
            _delegate.loadPromoBannersDidFinished((MRGSMap) response);
        }
    }

    @Override
    public void uploadFailed(MRGSMap info, String error, MRGSMap request) {
        // Only logged: without DONT_RESEND the transfer manager puts the request back and sends it
        // again with the next batch.
        MRGSLog.error("MRGSServerData load failed: " + error);
    }
}
