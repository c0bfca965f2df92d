/*
 * Builds the "iuas_click_campaign" request. createRequest puts the campaign id in the POST body,
 * sets the SEND_NOW sending flag, and adds the user agent only when MRGSStringUtils.isEmpty says
 * it is not empty. It then returns the built map.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class AdvertisingClickAction extends MRGSRequest {
    public static final String ACTION = "iuas_click_campaign";
    private static final String USER_AGENT = "userAgent";

    private AdvertisingClickAction() {
        mGet.put("action", ACTION);
    }

    public static MRGSMap createRequest(String campaignId, String userAgent) {
        AdvertisingClickAction request = new AdvertisingClickAction();
        request.mPost.put("campaign_id", campaignId);
        request.mSendingParams.put("SEND_NOW", true);

        if (!MRGSStringUtils.isEmpty(userAgent)) {
            request.mPost.put(USER_AGENT, userAgent);
        }

        return request.build();
    }
}
