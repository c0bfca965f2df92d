package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import ru.pelraro.android.mytarget.Tracer;
import ru.pelraro.android.mytarget.ads.CustomParams;
import ru.pelraro.android.mytarget.ads.InterstitialAd;
import ru.pelraro.android.mytarget.core.net.Hosts;
import ru.pelraro.android.mytarget.nativeads.NativeAppwallAd;
import ru.pelraro.android.mytarget.nativeads.banners.NativeAppwallBanner;

/**
 * This class is management advertising showcase and interstitials by mytarget.
 */
public class MRGSAdvertising {

	/** Type of advertising. */
	public enum AdvertisingType {
		/** Specific for showcase. */
		SHOWCASE,
		/** Specific for interstitials. */
		FULLSCREEN
	}
	
	/**
	 * Callback of advertising display result.
	 * onLoadComplete, onNoAd methods invoked only after loading.
	 * onViewComplete, onVideoComplete methods invoked only after opening.
	 */
	public interface LoadDelegate
	{
		/** Callback invoked when advertising banner load is complete. */
		public void onLoadComplete(AdvertisingType type, boolean hasNotifications);
		/** Callback invoked when advertising banner load is failed. */
		public void onNoAd(AdvertisingType type);
		/** Callback invoked when user closed advertising banner. */
		public void onViewComplete(AdvertisingType type);
		/** Callback invoked when interstitial video complete. */
		public void onVideoComplete(AdvertisingType type);
		
	}
	
    /** Slot ID for showcase banner */
    private Integer mSlotId = null;
    /** Slot ID for fullscreen banner */
    private Integer mFullscreenSlotId = null;

    /**
     * Set only when create() runs with advertising enabled. release() compares it by identity, so
     * only the activity that built the last instance can release it.
     */
    private Activity mOwnerActivity;

    /** Showcase banner. */
    private NativeAppwallAd mShowcase;
    /** Fullscreen banner. */
    private InterstitialAd mFullscreen;

    /**
     * Replaced on every createInstance call. The replaced instance's banners are left as they are.
     */
    static private MRGSAdvertising mLastInstance = null;

    /**
     * Only the static factories create instances, and they always set both slot IDs before
     * create() runs.
     */
    private MRGSAdvertising() {
        super();
    }

    /**
     * Create instance for showcase and fullscreen advertising.
     *
     * @param activity Application activity.
	 * @return A link to object advertising.
     */
    public static synchronized MRGSAdvertising createInstance(Activity activity){

        MRGSAdvertising ad = new MRGSAdvertising();

        // The slot IDs must be assigned before create(), because create() and isEnabled() read
        // mSlotId. If the settings never supplied "slotId", this instance stays disabled and every
        // public method does nothing.
        ad.mSlotId      = SettingsReader.instance().SLOT_ID;
        ad.mFullscreenSlotId = SettingsReader.instance().FULLSCREEN_SLOT_ID;

        ad.create(activity);
        mLastInstance = ad;
        
        return ad;
    }

    /**
     * Create instance for showcase and fullscreen advertising with the settings given.
     *
     * @param activity Application activity.
     * @param slotId Slot ID for showcase.
     * @param fullscreenSlotId Slot ID for fullscreen.
	 * @return A link to object advertising.
     */
    public static synchronized MRGSAdvertising createInstance(
            Activity  activity,
            Integer   slotId,
            Integer   fullscreenSlotId){

        MRGSAdvertising ad = new MRGSAdvertising();

        // A null slotId disables the whole instance, including fullscreen. A null or non-positive
        // fullscreenSlotId only leaves the interstitial uncreated.
        ad.mSlotId      = slotId;
        ad.mFullscreenSlotId = fullscreenSlotId;

        ad.create(activity);
        mLastInstance = ad;

        return ad;
    }

    /** Get last advertising instance. */
    public static synchronized MRGSAdvertising getLastInstance() {
        return mLastInstance;
    }

    /** Destroy last advertising instance. */
    public static synchronized void release(Activity activity) {
        // Does nothing when there is no instance or when another activity asks. Only the
        // interstitial is destroyed; the showcase is dropped together with the instance.
        if(mLastInstance != null && mLastInstance.mOwnerActivity == activity){
        	if (mLastInstance.mFullscreen != null) {
        		mLastInstance.mFullscreen.destroy();
        		mLastInstance.mFullscreen = null;
        	}
            mLastInstance = null;
        }
    }

    Integer getSlotId() {
        return mSlotId;
    }

    Integer getFullscreenSlotId() {
        return mFullscreenSlotId;
    }
    
    /**
     * Load Showcase banner.
     *
     * @param listener Load listener.
     */
	public void loadShowcase(LoadDelegate listener) {
		// Every public operation uses this guard. When disabled or not created, the call is a
		// silent no-op and the delegate is never called back.
		if (isEnabled() && mShowcase != null) {
			// A fresh wrapper is set before load(), so results of this load reach the delegate
			// given here. A null delegate is allowed; results are then only logged.
			mShowcase.setListener(new ShowcaseLoadListener(listener));
			mShowcase.load();
		}
	}

    /**
     * Open Showcase banner.
     */
    public void openShowcase() {
		if (isEnabled() && mShowcase != null) {
			mShowcase.showDialog();
        }
    }

    /** Defines whether to hide the status bar when the dialog is opened */
    public void setShowcaseHideStatusBar(boolean flag) {
		if (isEnabled() && mShowcase != null) {
            mShowcase.setHideStatusBarInDialog(flag);
		}
    }

    /** Defines whether to hide the status bar when the dialog is opened */
    public void setFullscreenHideStatusBar(boolean flag) {
		// mFullscreen can be null even when enabled, for example when the fullscreen slot is 0 or
		// absent.
		if (isEnabled() && mFullscreen != null) {
            mFullscreen.setHideStatusBarInDialog(flag);
		}
    }

    /**
     * Load Fullscreen banner.
     *
     * @param listener Load listener.
     */
	public void loadFullscreen(LoadDelegate listener) {
		if (isEnabled() && mFullscreen != null) {
			mFullscreen.setListener(new FullscreenLoadListener(listener));
			mFullscreen.load();
        }
    }

    /**
     * Open Fullscreen banner.
     */
    public void openFullscreen() {
        if (isEnabled() && mFullscreen != null) {
        	mFullscreen.showDialog();
        }
    }

    /**
     * Set showcase title.
     */
    public void setShowcaseTitle(String title) {
        if (isEnabled() && mShowcase != null) {
        	mShowcase.setTitle(title);
        }
    }

    /**
     * Close Showcase banner.
     */
    public void closeShowcase() {
        if (isEnabled() && mShowcase != null) {
			mShowcase.dismissDialog();
        }
    }

    /**
     * Close Fullscreen banner.
     */
    public void closeFullscreen() {
        if (isEnabled() && mFullscreen != null) {
			mFullscreen.dismissDialog();
        }
    }

    /**
     * Does nothing except logging a deprecation warning.
     * @deprecated
     */
    @Deprecated
    public void releaseShowcase(){
        Log.w(MRGSLog.LOG_TAG, "MRGSAdvertising.releaseShowcase() is DEPRECATED");
    }

    /**
     * Does nothing except logging a deprecation warning.
     * @deprecated
     */
    @Deprecated
    public void releaseFullscreen(){
        Log.w(MRGSLog.LOG_TAG, "MRGSAdvertising.releaseFullscreen() is DEPRECATED");
    }

    /**
     * When disabled this leaves mOwnerActivity, mShowcase and mFullscreen null, so all later calls
     * fall through the guards.
     */
    private void create(Activity activity){
        if (isEnabled()) {

            mOwnerActivity = activity;

			// Debug tracing follows the settings each time an instance is created.
			Tracer.enabled = SettingsReader.instance().isDebug();

			// The host is selected before any ad object is built.
			Hosts.setMyComHost();

			{
				// create showcase
				CustomParams customParams = new CustomParams();
				// Each ad gets its own params, filled in at creation time. A user change after
				// this is not seen until a new instance is created.
				customParams.setMrgsAppId(MRGSApplication.instance().getAppId());
				customParams.setMrgsId(MRGSDevice.instance().getOpenUDID());
				customParams.setMrgsUserId(MRGSUsers.instance().getCurrentUserId());

				mShowcase = new NativeAppwallAd(mSlotId, activity, customParams);

				// Only the showcase gets a zero cache period; the interstitial keeps its default.
				mShowcase.setCachePeriod(0L);
			}

			// The interstitial is built only for a positive slot. For example, 0 or a missing
			// "fullscreenSlotId" leaves mFullscreen null.
			if (mFullscreenSlotId != null && mFullscreenSlotId > 0) {
				// create interstitials
				CustomParams customParams = new CustomParams();
				customParams.setMrgsAppId(MRGSApplication.instance().getAppId());
				customParams.setMrgsId(MRGSDevice.instance().getOpenUDID());
				customParams.setMrgsUserId(MRGSUsers.instance().getCurrentUserId());

				mFullscreen = new InterstitialAd(mFullscreenSlotId, activity, customParams);
			}
		}
    }

    /**
     * Forwards interstitial events to the delegate as FULLSCREEN. Load always reports
     * hasNotifications = false, and clicks are only logged.
     */
    private class FullscreenLoadListener implements InterstitialAd.InterstitialAdListener
    {
    	private final LoadDelegate mListener;
    	
    	public FullscreenLoadListener(LoadDelegate delegate) {
    		mListener = delegate;
    	}

		@Override
		public void onLoad(InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onLoad()");
            if (mListener != null)
            	mListener.onLoadComplete(AdvertisingType.FULLSCREEN, false);
		}

		@Override
		public void onNoAd(String reason, InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onNoAd()");
            if (mListener != null)
            	mListener.onNoAd(AdvertisingType.FULLSCREEN);            
		}

		@Override
		public void onClick(InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onClick()");
		}

		@Override
		public void onDismiss(InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onDismiss()");
            if (mListener != null)
                mListener.onViewComplete(AdvertisingType.FULLSCREEN);
		}

		@Override
		public void onVideoCompleted(InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onVideoCompleted()");
            if (mListener != null)
                mListener.onVideoComplete(AdvertisingType.FULLSCREEN);
		}
    }
    
    /**
     * Forwards showcase events as SHOWCASE, taking hasNotifications from the loaded ad. There is
     * no video callback for this type.
     */
    private class ShowcaseLoadListener implements NativeAppwallAd.AppwallAdListener
    {
    	private final LoadDelegate mListener;

    	private ShowcaseLoadListener(LoadDelegate delegate) {
    		mListener = delegate;
    	}

		@Override
		public void onLoad(NativeAppwallAd appwallAd) {
            MRGSLog.v("MRGSAdvertising.ShowcaseLoadListener.onLoad()");
            if (mListener != null)
            	mListener.onLoadComplete(AdvertisingType.SHOWCASE, appwallAd.hasNotifications());
		}

		@Override
		public void onNoAd(String reason, NativeAppwallAd appwallAd) {
            MRGSLog.v("MRGSAdvertising.ShowcaseLoadListener.onNoAd()");
            if (mListener != null)
            	mListener.onNoAd(AdvertisingType.SHOWCASE);            
		}

		@Override
		public void onClick(NativeAppwallBanner banner, NativeAppwallAd appwallAd) {
            MRGSLog.v("MRGSAdvertising.ShowcaseLoadListener.onClick()");
		}

		@Override
		public void onDismissDialog(NativeAppwallAd appwallAd) {
            MRGSLog.v("MRGSAdvertising.ShowcaseLoadListener.onDismissDialog()");
            if (mListener != null)
                mListener.onViewComplete(AdvertisingType.SHOWCASE);
		}
    }

    /**
     * Both the SDK settings and a showcase slot are required. Fullscreen depends on this too, so a
     * fullscreen-only setup never runs.
     */
    private boolean isEnabled()
    {
        return (SettingsReader.instance().isEnable() && mSlotId != null);
    }

    static synchronized SettingsReader getSettingsReader(){
        return SettingsReader.instance();
    }

    /**
     * Singleton that receives "slotId" and "fullscreenSlotId" through setParam.
     * createInstance(Activity) reads them at call time, so they must arrive first.
     */
    static class SettingsReader extends MRGSExtSDK {
        static private SettingsReader mInstance;

        private Integer SLOT_ID = null;
        private Integer FULLSCREEN_SLOT_ID = null;

        private SettingsReader() {}

        private static synchronized SettingsReader instance() {
            if (mInstance == null ) {mInstance = new SettingsReader();}
            return mInstance;
        }

		@Override
		protected void setParam(String name, String val) {
			if ("slotId".equals(name)){
				// Integer.valueOf throws NumberFormatException for non-numeric text and for null.
				SLOT_ID = Integer.valueOf(val);
			}
			else if ("fullscreenSlotId".equals(name)){
				FULLSCREEN_SLOT_ID = Integer.valueOf(val);
			}
		}

        @Override
        String getSdkName() { return "Adman"; }

        @Override
        boolean isEnable(){
            boolean ret = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                ret = ret && true;
            } else {
                ret = ret && false;
            }

            return (super.isEnable() && ret);
        }
    }

}
