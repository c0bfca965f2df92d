/*
 * Builds the request for the "iuas_show_roller" action: the private constructor puts the action
 * into the GET parameters, and createRequest adds the roller id to the POST parameters before
 * returning the built map.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class AdevertisingShowRollerRequest extends MRGSRequest {
    public static final String ACTION = "iuas_show_roller";

    private AdevertisingShowRollerRequest() {
        mGet.put("action", ACTION);
    }

    public static MRGSMap createRequest(String campaignId) {
        AdevertisingShowRollerRequest request = new AdevertisingShowRollerRequest();
        request.mPost.put("roller_id", campaignId);
        return request.build();
    }
}
