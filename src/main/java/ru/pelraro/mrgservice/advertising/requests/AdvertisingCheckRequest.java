/*
 * Assembles the "iuas_check_campaign" request through a nested Builder. The private constructor
 * sets the action, sets DONT_RESEND in the sending parameters and posts userAgentSupported as 1.
 * Builder.build creates that request, adds POST fields or sending parameters only for the options
 * the caller enabled, and returns the built map.
 */
package ru.pelraro.mrgservice.advertising.requests;

import android.os.Build;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class AdvertisingCheckRequest extends MRGSRequest {

    public static final String ACTION = "iuas_check_campaign";

    public static final String ADVERTISING_ID = "advertisingid";
    private static final String SLIDER_REQUEST = "roller_supported";
    private static final String ONLY_VIDEO = "forcevideo";
    private static final String HTML5_SUPPORTED = "html5Supported";
    private static final String USER_AGENT = "userAgent";
    private static final String USER_AGENT_SUPPORTED = "userAgentSupported";

    private AdvertisingCheckRequest() {
        mGet.put("action", ACTION);
        mSendingParams.put("DONT_RESEND", true);
        mPost.put(USER_AGENT_SUPPORTED, 1);
    }

    public static class Builder {

        /**
         * -1 means no advertising id. build adds the id only when it is zero or greater, so 0 is
         * sent but -1 is not.
         */
        private int advertId = -1;
        private boolean slider = true;
        private boolean onlyVideo;
        private boolean html5supported = true;
        /**
         * Starts empty, and build leaves out the userAgent field whenever MRGSStringUtils.isEmpty
         * reports the value empty, as it does for this default.
         */
        private String userAgent = "";

        public Builder checkOnlyVideo(boolean onlyVideo) {
            this.onlyVideo = onlyVideo;
            return this;
        }

        public Builder enablePlayableAds(boolean enable) {
            this.html5supported = enable;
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

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public MRGSMap build() {
            final AdvertisingCheckRequest request = new AdvertisingCheckRequest();
            if (onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
                MRGSLog.vp("AdvertisingCheckRequest android version: " + android.os.Build.VERSION.SDK_INT);
                // html5Supported is looked at only inside the video-only branch. It needs API
                // level 21 (Lollipop) or higher and the playable-ads flag, so with onlyVideo false
                // enablePlayableAds has no effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && html5supported) {
                    request.mPost.put(HTML5_SUPPORTED, 1);
                }
            }
            if (slider) {
                request.mPost.put(SLIDER_REQUEST, 1);
            }

            // Unlike the other options, the id goes into mSendingParams rather than the POST body.
            if (advertId >= 0) {
                request.mSendingParams.put(ADVERTISING_ID, advertId);
            }

            if (!MRGSStringUtils.isEmpty(userAgent)) {
                request.mPost.put(USER_AGENT, userAgent);
            }

            return request.build();
        }
    }
}
