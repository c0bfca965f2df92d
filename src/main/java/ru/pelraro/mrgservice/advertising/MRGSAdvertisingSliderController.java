/*
 * Tracks one slider's impressions and the tapped campaign, and ends the slider activity. Building
 * it queues a slider-shown request and a shown request for position 0. Each later snap from the
 * snap helper queues a shown request for a new position, at most once per position. A tap is
 * accepted only after the slider's click delay; it records the campaign and closes, which opens
 * the campaign link and sends a local broadcast describing the outcome.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.requests.AdevertisingShowRollerRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.utils.optional.Optional;

// Contains information about what campaigns were shown and clicked
// SnapHelper.OnSnapListener called when snap was occured
public class MRGSAdvertisingSliderController implements MRGSAdvertisingSnapHelper.OnSnapListener {

    /**
     * Positions whose shown request is already queued, so repeated snaps to the same page report
     * only once.
     */
    private final SparseBooleanArray _showed = new SparseBooleanArray();
    /**
     * Held weakly so the controller does not keep the activity alive; close does nothing once the
     * activity has been collected.
     */
    private WeakReference<Activity> _context;
    private MRGSAdvertisingCampaign _clickedCampaign;
    private final MRGSAdvertisingSlider _slider;
    /**
     * Wall-clock time in ms before which taps are ignored; e.g. getClickInSeconds 3 at time T
     * gives T + 3000.
     */
    private long _disableClicksUntil;

    public MRGSAdvertisingSliderController(Activity context, MRGSAdvertisingSlider slider) {
        _slider = slider;
        _context = new WeakReference<>(context);
        _disableClicksUntil = System.currentTimeMillis() + slider.getClickInSeconds() * 1000;
        sendSliderShowAction(_slider.getId());
        onShowSliderAtPosition(0); // handle cases without onSnap along with SnapHelper
    }

    // callback data is sent as a local broadcast. no any listeners here
    public void close() {
        Activity context = _context.get();
        if (context != null) {
            final Intent intent = new Intent("ru.pelraro.mrgs.advertising.callback");
            intent.putExtra(MRGSAdvertisingSliderActivity.SLIDER_CALLBACK, true);
            // With a tapped campaign, the broadcast also carries the clicked flag and campaign id,
            // and the link is opened with ACTION_VIEW before the broadcast is sent and the
            // activity finishes.
            if (_clickedCampaign != null) {
                addClickAction(intent);
                Uri uri = Uri.parse(_clickedCampaign.getLink());
                MRGSLog.d("MRGSAdvertisingSliderController link click " + uri.toString());
                Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(webIntent);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            context.finish();
        }
    }

    // send offer showed action
    private void onShowSliderAtPosition(int position) {
        List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();
        // Ignores a position that is past the end of the campaign list or already marked.
        if (!_showed.get(position, false) && position < campaigns.size()) {
            _showed.put(position, true);
            sendCampaignShowAction(campaigns.get(position).getId(), _slider.getId());
        }
    }

    private void sendCampaignShowAction(String campaignID, String sliderID) {
        MRGSLog.d("MRGSAdvertisingSliderController sendCampaignShowAction " + sliderID);
        MRGSTransferManager.addToSendingBuffer(AdvertisingCompleteRequest.createRequest(campaignID, Optional.of(sliderID)));
    }


    /**
     * Logs the failure and reports it to the metrics; it queues no request.
     */
    public void sendCampaignFailed(String campaignID, String failedLocalPath) {
        MRGSLog.error("MRGSAdvertising campaign not loaded: " + campaignID + " " + failedLocalPath);
        AdvertisingMetrics.contentLoadingError(campaignID);
    }

    private void sendSliderShowAction(String sliderID) {
        MRGSLog.function();
        MRGSTransferManager.addToSendingBuffer(AdevertisingShowRollerRequest.createRequest(sliderID));
    }

    public void onClickSliderAtPosition(int position) {
        // Taps before the click delay ends are dropped without recording a campaign.
        if (System.currentTimeMillis() >= _disableClicksUntil) {
            _clickedCampaign = _slider.getCampaigns().get(position);
            close();
        }
    }

    @Override
    public void onSnapToPosition(int position) {
        onShowSliderAtPosition(position);
    }

    private void addClickAction(Intent intent) {
        intent.putExtra("ru.pelraro.mrgs.advertising.callback.clicked", true);
        intent.putExtra("campaign_id", _clickedCampaign.getId());
    }
}
