/*
 * Builds the request that reports a campaign as complete: the action goes in the GET part, and the
 * campaign id, plus the slider id when there is one, go in the POST part.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class AdvertisingCompleteRequest extends MRGSRequest {
    public static final String ACTION = "iuas_complete_campaign";

    private AdvertisingCompleteRequest() {
        mGet.put("action", ACTION);
    }

    public static MRGSMap createRequest(String campaignId, Optional<String> sliderId) {
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id", campaignId);
        // roller_id is left out when the campaign was not shown inside a slider.
        if (sliderId.isPresent()) {
            request.mPost.put("roller_id", sliderId.get());
        }
        return request.build();
    }
}
