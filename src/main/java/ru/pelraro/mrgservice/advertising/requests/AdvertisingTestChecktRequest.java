/*
 * Assembles the "iuas_test_campaign" request for one campaign id through a nested Builder. The
 * slider flag is passed to the private constructor, which adds both roller fields when it is set.
 * build then adds the video-only fields and the advertising id as a sending parameter, and it adds
 * the campaign id in every case. It returns the built map.
 */
package ru.pelraro.mrgservice.advertising.requests;

import android.os.Build;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class AdvertisingTestChecktRequest extends MRGSRequest {

    public static final String ACTION = "iuas_test_campaign";

    private static final String CAMPAIGN_ID = "iuas_id";
    /**
     * With slider enabled, both "roller" and "roller_supported" are posted as 1. Unlike the check
     * request, the slider is off by default here.
     */
    private static final String SLIDER_REQUEST = "roller";
    private static final String SLIDER_SUPPORTED = "roller_supported";
    private static final String ADVERTISING_ID = "advertisingid";
    private static final String ONLY_VIDEO = "forcevideo";
    private static final String HTML5_SUPPORTED = "html5Supported";


    private AdvertisingTestChecktRequest(boolean isRoller) {
        mGet.put("action", ACTION);
        if(isRoller) {
            mPost.put(SLIDER_REQUEST, 1);
            mPost.put(SLIDER_SUPPORTED, 1);
        }
    }

    public static class Builder {

        private boolean onlyVideo;
        private int advertId = -1;
        /**
         * Defaults to 0 and is posted as iuas_id even when setCampaignId was never called.
         */
        private int campaignId;
        private boolean slider;

        public Builder checkOnlyVideo(boolean onlyVideo) {
            this.onlyVideo = onlyVideo;
            return this;
        }

        public Builder addAdvertisingId(int advertId) {
            this.advertId = advertId;
            return this;
        }

        public Builder enableSlider(boolean enable) {
            this.slider = enable;
            return this;
        }

        public Builder setCampaignId(int id) {
            this.campaignId = id;
            return this;
        }

        public MRGSMap build() {
            final AdvertisingTestChecktRequest request = new AdvertisingTestChecktRequest(slider);
            if (onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
                // There is no playable-ads switch here, so the video-only branch adds
                // html5Supported on every device at API 21 or above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.mPost.put(HTML5_SUPPORTED, 1);
                }
            }
            if (advertId >= 0) {
                request.mSendingParams.put(ADVERTISING_ID, advertId);
            }
            request.mPost.put(CAMPAIGN_ID, campaignId);
            return request.build();
        }
    }
}
