package ru.pelraro.mrgservice;

/**
 * Promo codes of this device on the MRGS server: "createPromoCode" (POST level) answers the new
 * code as a map, "getPromoCodes" answers {"codes": [...]} with every code created so far. A server
 * refusal (errorText) or a failed transfer reaches the delegate as promoCodeFailed; both requests
 * go out at once and are not sent again after a failure, since the game waits for their answer.
 */
class MRGSPromoCodes implements MRGSTransferManager.MRGSTransferManagerDelegate {
    interface MRGSPromoCodesDelegate {
        void createPromoCodeSuccessful(MRGSMap promo);

        void promoCodeFailed(String error);

        void getAllPromoCodesSuccessful(MRGSList promos);
    }

    static final String ACTION_CREATE = "createPromoCode";
    static final String ACTION_GET_ALL = "getPromoCodes";

    private static MRGSPromoCodes _instance;
    private MRGSPromoCodesDelegate _delegate;

    static synchronized MRGSPromoCodes instance() {
        if (_instance == null) {
            _instance = new MRGSPromoCodes();
            MRGSTransferManager.registerDelegate(ACTION_CREATE, _instance);
            MRGSTransferManager.registerDelegate(ACTION_GET_ALL, _instance);
        }
        return _instance;
    }

    void setDelegate(MRGSPromoCodesDelegate delegate) {
        _delegate = delegate;
    }

    void createCode(int level) {
        send(ACTION_CREATE, new MRGSMap("level", level));
    }

    void getAllCodes() {
        send(ACTION_GET_ALL, new MRGSMap());
    }

    private void send(String action, MRGSMap post) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.addObject("POST", post);
        request.addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).addObject("DONT_RESEND", true));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public void uploadFinished(String answer, MRGSMap request) {
        if (_delegate == null) {
            return;
        }
        MRGSMap answerMap = MRGSJson.mapWithString(answer);
        Object response = answerMap == null ? null : answerMap.get("response");
        if (!(response instanceof MRGSMap)) {
            Object error = answerMap == null ? null : answerMap.get("errorText");
            _delegate.promoCodeFailed(error != null ? error.toString() : "Wrong answer: " + answer);
        } else if (ACTION_CREATE.equals(((MRGSMap) request.get("GET")).get("action"))) {
            _delegate.createPromoCodeSuccessful((MRGSMap) response);
        } else {
            Object codes = ((MRGSMap) response).get("codes");
            _delegate.getAllPromoCodesSuccessful(codes instanceof MRGSList ? (MRGSList) codes : new MRGSList());
        }
    }

    @Override
    public void uploadFailed(MRGSMap info, String error, MRGSMap request) {
        if (_delegate != null) {
            _delegate.promoCodeFailed(error);
        }
    }
}
