/*
 * Describes the "iuas_roller_campaign_failed" request. createRequest fills the campaign id and
 * error into the POST body and returns the request object itself rather than a built map, so the
 * chainable setStatus can still add a status field.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSRequest;

public class AdvertisingFailedCampaign extends MRGSRequest {
    public static final String ACTION = "iuas_roller_campaign_failed";

    private AdvertisingFailedCampaign() {
        mGet.put("action", ACTION);
    }

    public static AdvertisingFailedCampaign createRequest(String campaignId, String error) {
        AdvertisingFailedCampaign request = new AdvertisingFailedCampaign();
        request.mPost.put("campaign_id", campaignId);
        request.mPost.put("error", error);
        return request;
    }

    public AdvertisingFailedCampaign setStatus(String status) {
        mPost.put("status", status);
        return this;
    }
}
