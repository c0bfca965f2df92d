package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingFailedCampaign;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Reports what happens to one campaign, shown alone or inside a slider.
 */
public class MRGSAdvertisingLifeCycle {
    private final String _campaignId;
    private final Optional<String> _sliderId;

    public MRGSAdvertisingLifeCycle(String campaignId, Optional<String> sliderId) {
        _campaignId = campaignId;
        _sliderId = sliderId;
    }

    /**
     * Counts the loading error as a metric and tells the server which campaign failed and why.
     */
    public void sendCampaignFailed(String errorDescription) {
        MRGSLog.error("MRGSAdvertising campaign failed: " + _campaignId + (_sliderId.isPresent() ? " in slider " + _sliderId.get() : "") + " " + errorDescription);
        AdvertisingMetrics.contentLoadingError(_campaignId);
        MRGSTransferManager.addToSendingBuffer(AdvertisingFailedCampaign.createRequest(_campaignId, errorDescription).build());
    }
}
