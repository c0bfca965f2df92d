/*
 * Drives one advertising placement: it requests content, downloads it through
 * MRGSAdvertisingLoader, shows it with a controller chosen by content kind, and cleans up after
 * the show. loadContent queues a check request, and processContentCheck later takes a parsed
 * result, stores a campaign or a slider and starts the download. The loader reports back through
 * onContentLoaded or onContentLoadingFailed, which pass the result to the LoadDelegate on the UI
 * thread. showContent registers a local broadcast receiver before starting a controller, and that
 * broadcast triggers click reporting, file deletion and the ShowDelegate call. Shared preferences
 * hold a shown-campaign id and a crashed-campaign id, which the next load reports as metrics and
 * then clears.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.controllers.PlayableAdsController;
import ru.pelraro.mrgservice.advertising.controllers.SliderAdsController;
import ru.pelraro.mrgservice.advertising.controllers.StaticAdsController;
import ru.pelraro.mrgservice.advertising.controllers.VideoAdsController;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCheckRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingClickAction;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingTestChecktRequest;
import ru.pelraro.mrgservice.utils.MRGSPair;

/**
 * @hide
 */
public class MRGSAdvertImpl implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {

    private MRGSAdvert.LoadDelegate loadDelegate;
    private MRGSAdvert.ShowDelegate showDelegate;

    private MRGSAdvertisingLoader loader;

    /**
     * Held weakly so this object does not keep a Context alive. Most uses check for null and skip
     * their work when the context is gone.
     */
    private WeakReference<Context> context;
    private boolean onlyVideo;
    private boolean roller;
    /**
     * Advertising id sent with both the regular check request and the forced test request.
     */
    private int id;
    private int contentId;
    private boolean html5supported = true;

    /**
     * When both _campaign and _slider are set, the slider wins in canShowContent and showContent.
     * saveShowCampaign prefers the campaign instead.
     */
    private MRGSAdvertisingCampaign _campaign;
    private MRGSAdvertisingSlider _slider;

    /**
     * A value in MRGS.timeUnix units. Zero forces the next loadContent to send a request.
     */
    private int lastUpdateTime = 0;
    /**
     * Minimum gap between two check requests. With 60, a load at 1000 sends a request, a load at
     * 1030 answers from cached content, and a load at 1060 sends again.
     */
    private int updateTimout = 60;

    /**
     * Receives the end-of-show broadcast from the ad screens. It unregisters itself after any
     * intent, even one with another action, so each showContent call gets at most one callback
     * handled.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null && intent.getAction().equals("ru.pelraro.mrgs.advertising.callback")) {

                // Clearing the throttle lets the next loadContent fetch new content right after a
                // show ends.
                lastUpdateTime = 0;

                boolean isSlider = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.slider", false);
                String campaignId = intent.getStringExtra("campaign_id");

                boolean uncompleted = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", false);

                if (isSlider) {
                    // For a slider, a click is reported under the slider's campaign id. For a
                    // campaign, a non-null payload string is used as the click id.
                    if (intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.clicked", false)) {
                        advertisingClicked(campaignId);
                    }
                    sliderComplete(uncompleted);
                } else {
                    boolean skipped = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
                    String clickId = intent.getStringExtra("ru.pelraro.mrgs.advertising.callback.payload");
                    campaignComplete(skipped, clickId, uncompleted);
                }
            }

            unRegisterReceiver();
        }
    };

    public MRGSAdvertImpl(Context context, boolean onlyVideo, boolean roller, int id) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id + "has context: " + (context != null ? "yes" : "no"));

        // The loader gets this object as its delegate, so its results arrive in onContentLoaded
        // and onContentLoadingFailed.
        loader = new MRGSAdvertisingLoader(this);
        this.context = new WeakReference<>(context);
        this.onlyVideo = onlyVideo;
        this.id = id;
        this.roller = roller;
    }


    @Override
    public void setLoadDelegate(MRGSAdvert.LoadDelegate loadDelegate) {
        this.loadDelegate = loadDelegate;
    }

    @Override
    public void setShowDelegate(MRGSAdvert.ShowDelegate showDelegate) {
        this.showDelegate = showDelegate;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setLoadAdvertisingWasCalled();
        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + id);

        // Check crashes

        String campaignShow = getShowCampaign();
        String campaignCrashed = getCrashedCampaign();

        // A leftover show id means a campaign started showing and its completion never cleared the
        // id, so it is reported as an app close. Each key is removed after reporting, so every
        // event is counted once.
        if (campaignShow != null) {
            reportUncompletedCampaign(campaignShow);
            resetShowCampaign();
        }

        if (campaignCrashed != null) {
            reportCampaignCrashed(campaignCrashed);
            resetCampaignWasCrashed();
        }

        // Within updateTimout of the last request, no request is sent and the load delegate is
        // answered at once from what is already cached.
        if (MRGS.timeUnix() - lastUpdateTime >= updateTimout) {
            // The time is stamped before the request is queued, so the throttle also applies after
            // a request that later fails.
            lastUpdateTime = MRGS.timeUnix();
            // Check for content
            AdvertisingCheckRequest request = new AdvertisingCheckRequest.Builder()
                    .addAdvertisingId(id)
                    .enableSlider(roller)
                    .enablePlayableAds(html5supported)
                    .setUserAgent(MRGSAdvertisingUtils.getUserAgent(context.get()).orElse(""))
                    .checkOnlyVideo(onlyVideo).build();

            // The request is only queued for sending, and nothing here waits for its reply.
            MRGSTransferManager.addToSendingBuffer(request);
        } else {
            MRGSLog.d("MRGSAdvertImpl.loadContent reached timeout");
            if (loadDelegate != null) {
                // canShowContent may delete stale cached files here, so this answer can differ
                // from the last load result.
                if (canShowContent()) {
                    loadDelegate.onAdvertisingLoaded();
                } else {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        }
    }

    /**
     * Reports crashes and closes the same way loadContent does, then sends a test request for one
     * campaign id, bypassing the throttle and leaving lastUpdateTime unchanged. The roller and
     * onlyVideo arguments overwrite the stored settings, so later loadContent calls use them too.
     * The playable-ads and user-agent options are not sent.
     */
    public void loadContentForceCampaign(int compaignId, boolean roller, boolean onlyVideo){
        MRGSLog.function();
        this.roller = roller;
        this.onlyVideo = onlyVideo;
        MRGSLog.vp("MRGSAdvertImpl.loadContentForceCampaign: " + compaignId + " roller: " + this.roller + " only video: " + this.onlyVideo + " id: " + id);

        // Check crashes

        String campaignShow = getShowCampaign();
        String campaignCrashed = getCrashedCampaign();

        if (campaignShow != null) {
            reportUncompletedCampaign(campaignShow);
            resetShowCampaign();
        }

        if (campaignCrashed != null) {
            reportCampaignCrashed(campaignCrashed);
            resetCampaignWasCrashed();
        }

        AdvertisingTestChecktRequest request = new AdvertisingTestChecktRequest.Builder()
                .addAdvertisingId(id)
                .enableSlider(this.roller)
                .setCampaignId(compaignId)
                .checkOnlyVideo(this.onlyVideo).build();

        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Records the id of the item about to be shown, so an app close during the show can be
     * reported on the next load. Nothing is stored when neither a campaign nor a slider is set.
     */
    private void saveShowCampaign() {
        String campaignId = null;

        if (_campaign != null) {
            campaignId = _campaign.getId();
        } else if (_slider != null) {
            campaignId = _slider.getId();
        }

        if (campaignId != null) {
            SharedPreferences.Editor editor = MRGService.getSharedPreferences("MRGSAdvertising").edit();
            editor.putString("MRGSAdvertisingShowCampaign",campaignId);
            // apply writes to disk asynchronously, so a crash straight after this call can lose
            // the id.
            editor.apply();
        }
    }

    private void resetShowCampaign() {
        SharedPreferences.Editor editor = MRGService.getSharedPreferences("MRGSAdvertising").edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    private String getShowCampaign() {
        return MRGService.getSharedPreferences("MRGSAdvertising").getString("MRGSAdvertisingShowCampaign",null);
    }

    private void resetCampaignWasCrashed() {
        SharedPreferences.Editor editor = MRGService.getSharedPreferences("MRGSAdvertising").edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    private String getCrashedCampaign() {
        return MRGService.getSharedPreferences("MRGSAdvertising").getString("MRGSAdvertisingCampaignCrash",null);
    }

    private void reportUncompletedCampaign(String showCampaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appWasClosed(showCampaignId);
    }

    private void reportCampaignCrashed(String crashedCampaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appCrashed(crashedCampaignId);
    }

    @Override
    public boolean canShowContent() {
        MRGSLog.function();

        Context context = this.context.get();
        if (context == null) return false;

        // Beyond the loader's flag, the cached files are checked. If they are missing or fail the
        // check, the resources are deleted and the reference is dropped, so this query has side
        // effects and later calls return false.
        if (loader.isContentAvailable()) {

            if (_slider != null) {
                if (loader.exists(_slider, context.getCacheDir())) {
                    return true;
                } else {
                    deleteSliderResources(_slider);
                    _slider = null;
                }
            } else if (_campaign != null) {
                if (loader.exists(_campaign, context.getCacheDir())) {
                    return true;
                } else {
                    // Only the campaign branch sends localHashCheckingError. A failed slider check
                    // deletes its files without a metric.
                    AdvertisingMetrics.localHashCheckingError(_campaign.getId());
                    deleteCampaignResources(_campaign);
                    _campaign = null;
                }
            }
        }
        return false;
    }

    private void showPlayableCampaign(Activity activity, int flags, String placement) {
        saveShowCampaign();
        PlayableAdsController.showAds(activity, _campaign, placement);
    }

    private void showCampaign(Activity activity, int flags, String placement) {
        saveShowCampaign();

        boolean fullScreen = (flags & SHOW_FULLSCREEN) == SHOW_FULLSCREEN;

        // Every non-playable campaign type other than VIDEO goes to the static controller.
        if (_campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            VideoAdsController.showAds(activity, _campaign, placement);
        } else {

            StaticAdsController.showAds(activity, _campaign, placement);
        }
    }

    private void showSlider(Activity activity, int flags, String placement) {
        boolean fullScreen = (flags & SHOW_FULLSCREEN) == SHOW_FULLSCREEN;
        // Unlike the campaign paths, no show id is saved for a slider, so a slider cut short is
        // not reported on the next load.
        SliderAdsController.showAds(activity, _slider, placement);

    }

    @Override
    public void showContent() {
        // Only the no-argument overload marks the integration check. The other overloads go
        // straight to the full one.
        MRGSIntegrationCheck.getInstance().setShowAdvertisingWasCalled();
        showContent(SHOW_FULLSCREEN, "");
    }

    @Override
    public void showContent(String placement) {
        showContent(SHOW_FULLSCREEN, placement);
    }

    @Override
    public void showContent(int flags, String placement) {
        MRGSLog.function();
        // The receiver is registered first so the end-of-show broadcast cannot arrive before it is
        // listening. It is registered even when canShowContent then returns false.
        registerReceiver();

        Activity activity = MRGService.instance().getCurrentActivity();

        if (canShowContent()) {
            if (_slider != null) {
                showSlider(activity, flags, placement);
            } else if (_campaign != null) {
                if (_campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE){
                    showPlayableCampaign(activity, flags, placement);
                } else {
                    showCampaign(activity, flags, placement);
                }

            }
        }
    }

    @Override
    public void onContentLoaded() {
        MRGSLog.vp("MRGSAdvertising content loaded");
        // The delegate is told only when the loader now reports content. Otherwise nothing reaches
        // the load delegate.
        if (loader.isContentAvailable()) {
            // Delegate calls are posted to the UI thread, so delegates always run there whatever
            // thread the loader calls back on.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadDelegate != null) {
                        loadDelegate.onAdvertisingLoaded();
                    }
                }
            });

        }
    }

    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus status) {
        MRGSLog.error("MRGSAdvertising can not load content " + status);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    private void registerReceiver() {

        Context context = this.context.get();
        if (context != null) {
            // LocalBroadcastManager keeps duplicate registrations, so unregistering first leaves
            // one registration after repeated showContent calls.
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(broadcastReceiver);

            IntentFilter intentFilter = new IntentFilter("ru.pelraro.mrgs.advertising.callback");
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private void unRegisterReceiver() {
        Context context = this.context.get();
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * isSlider selects which parser reads the map. A null result from either parser only produces
     * a log line.
     */
    public void processContentCheck(MRGSMap value, boolean isSlider) {
        if (!isSlider) {
            MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(value);
            processCampaign(campaign);
        } else {
            MRGSAdvertisingSlider slider = MRGSAdvertisingSlider.fromMRGSMap(value);
            processSlider(slider);
        }
    }

    public void processCampaign(MRGSAdvertisingCampaign campaign) {
        if (campaign != null) {
            // _slider is left as it is, so a slider set earlier still takes precedence when this
            // campaign is checked or shown.
            _campaign = campaign;

            // imageInfo is used only for the log line below.
            MRGSPair imageInfo = MRGSAdvertisingUtils
                    .getSuitableImagePath(_campaign, MRGSDevice.instance().getApplicationWidth(), MRGSDevice.instance().getApplicationHeight());

            MRGSLog.vp("MRGSAdvertising processContent for campaign: " + imageInfo.second + ", id: " + _campaign.getId() + ", url: " + imageInfo.first);
            Context context = this.context.get();
            if (context != null) {
                File cacheDir = context.getCacheDir();
                // Without a live context the campaign is stored but nothing is downloaded, so no
                // load callback follows.
                loader.loadContent(_campaign, cacheDir);
            }
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    public void processSlider(MRGSAdvertisingSlider slider) {
        if (slider != null) {
            _slider = slider;

            MRGSLog.vp("MRGSAdvertising processContent for slider id: " + _slider.getId());

            Context context = this.context.get();
            if (context != null) {
                File cacheDir = context.getCacheDir();
                loader.loadContent(_slider, cacheDir);
            }
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for slider: empty or incorrect");
        }
    }

    private void sliderComplete(boolean uncompleted) {
        MRGSLog.function();

        // The stored show id is not touched here.
        if (_slider != null) {
            MRGSLog.vp("MRGSAdvertising sliderComplete id: " + _slider.getId());
            deleteSliderResources(_slider);
            _slider = null;
        }
        if (showDelegate != null) {
            // The delegate always gets skipped false, even when no slider was held.
            showDelegate.onAdvertisingFinished(false);
        }
    }

    private void deleteSliderResources(MRGSAdvertisingSlider slider) {
        // A slider's files are its campaigns' files, so each campaign is removed through the same
        // path as a single campaign.
        for (MRGSAdvertisingCampaign campaign : slider.getCampaigns()) {
            deleteCampaignResources(campaign);
        }
    }

    private void deleteCampaignResources(MRGSAdvertisingCampaign campaign) {
        Context context = this.context.get();
        if (context != null) {
            File cacheDir = context.getCacheDir();
            loader.removeContent(campaign, cacheDir);
        }
    }

    private void campaignComplete(boolean skipped, String clickId, boolean uncompleted) {

        if (clickId != null) {
            advertisingClicked(clickId);
        }

        if (_campaign != null) {
            // An uncompleted show keeps its stored id, so the next load reports it as an app
            // close.
            if (!uncompleted) {
                resetShowCampaign();
            }
            MRGSLog.vp("MRGSAdvertising campaignComplete id: " + _campaign.getId() + " skipped: " + skipped);
            // Files are removed after every finish, so showing again needs a new load.
            deleteCampaignResources(_campaign);

            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(skipped);
            }

            _campaign = null;

        } else if (showDelegate != null) {
            showDelegate.onAdvertisingFinished(skipped);
        }
    }

    private void advertisingClicked(String clickId) {
        MRGSLog.vp("MRGSAdvertising advertisingClicked id: " + clickId);
        // A missing user agent is sent as an empty string.
        MRGSTransferManager.addToSendingBuffer(AdvertisingClickAction
                .createRequest(clickId, MRGSAdvertisingUtils.getUserAgent(context.get()).orElse("")));
    }

    public void crashMe() {
        throw new RuntimeException("Test advertising crash!!!");
    }

    /**
     * Takes effect on the next loadContent. Zero or a negative value makes every call send a
     * request.
     */
    public void setUpdateTimeout(int timeout) {
        this.updateTimout = timeout;
    }

    public void setOnlyVideo(boolean onlyVideo) {
        this.onlyVideo = onlyVideo;
    }

    public void setRoller(boolean roller) {
        this.roller = roller;
    }

    /**
     * Affects only the regular check request. The forced test request does not send this option.
     */
    public void setHtml5supported(boolean html5supported) {
        this.html5supported = html5supported;
    }
}
