/*
 * Connects an optional tracking library to the SDK's external-SDK lifecycle, reaching every
 * library class and method through reflection by name. setParam stores the "appId" value, and init
 * reads it later, so the parameter must arrive first. init checks that the module is enabled, that
 * the app id is set and that the library class exists. It then sets debug mode, creates the
 * tracker, fills the custom params with the app, device and user ids, and calls initTracker last.
 * onReceive, onStart and onStop forward referrer intents and activity start/stop to the library,
 * each gated by isEnable.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * MyTracker MRGS Wrapping SDK
 * Uses JAR-file provided by MyTracker in package "ru.pelraro.android.mytracker"
 */
public class MRGSMyTracker extends MRGSExtSDK {
	private static MRGSMyTracker _instance;

	/**
	 * The one tracker: the module configures it and MRGService hands it the install referrer.
	 */
	static synchronized MRGSMyTracker createInstance() {
		// The method is synchronized, so concurrent first calls cannot create two trackers; every
		// later call returns the stored object.
		if (_instance == null) {
			_instance = new MRGSMyTracker();
		}
		return _instance;
	}

	/**
	 * Instantiated through its no-argument constructor in onReceive, once for each incoming
	 * referrer intent.
	 */
	private static final String CAMPAIGN_RECEIVER_CLASS = "ru.pelraro.android.mytracker.campaign.CampaignReceiver";
	
	/**
	 * Reflection wrapper for class "ru.pelraro.android.mytracker.MRMyTracker"
	 */
	private static class MRMyTracker {
		private static final String MY_TRACKER_CLASS = "ru.pelraro.android.mytracker.MRMyTracker";
		
		/**
		 * Lets init throw when the library is enabled but absent, whereas the reflective calls
		 * below only log failures unless MRGSReflection.THROW_EXCEPTIONS is set.
		 */
		public static boolean isClassExists() {
			return MRGSReflection.isClassExists(MY_TRACKER_CLASS);
		}
		
		static void setDebugMode(boolean enable) {
			MRGSReflection.invokeStaticMethod(MY_TRACKER_CLASS, "setDebugMode", new Class[] {boolean.class}, enable);
		}
		
		static void createTracker(String appId, Context context) {
			MRGSReflection.invokeStaticMethod(MY_TRACKER_CLASS, "createTracker", 
					new Class[] {String.class, Context.class}, appId, context);
		}
		
		static void initTracker() {
			MRGSReflection.invokeStaticMethod(MY_TRACKER_CLASS, "initTracker");
		}
		
		static MRMyTrackerParams getTrackerParams() {
			Object paramsInstance = MRGSReflection.invokeStaticMethodWithResult(MY_TRACKER_CLASS, "getTrackerParams");
			return new MRMyTrackerParams(paramsInstance);
		}
		
		static void onStartActivity(Activity activity) {
			MRGSReflection.invokeStaticMethod(MY_TRACKER_CLASS, "onStartActivity", new Class[] {Activity.class}, activity);
		}
		
		static void onStopActivity(Activity activity) {
			MRGSReflection.invokeStaticMethod(MY_TRACKER_CLASS, "onStopActivity", new Class[] {Activity.class}, activity);
		}
	}
	
	/**
	 * Reflection wrapper for the tracker params object returned by MyTracker
	 */
	private static class MRMyTrackerParams {
		/**
		 * The library's params object, held untyped; each call looks its method up by name on the
		 * object's runtime class.
		 */
		private final Object mInstance;
		
		MRMyTrackerParams(Object instance) {
			mInstance = instance;
		}
		
		CustomParamsDataProvider getCustomParams() {
			Object customParams = MRGSReflection.invokeDynamicMethod(mInstance, "getCustomParams");
			return new CustomParamsDataProvider(customParams);
		}
	}
	
	/**
	 * Reflection wrapper for the custom params object returned by MyTracker
	 */
	private static class CustomParamsDataProvider {
		private final Object mInstance;
		
		CustomParamsDataProvider(Object instance) {
			mInstance = instance;
		}
		
		void setMrgsAppId(String value) {
			MRGSReflection.invokeDynamicMethod(mInstance, "setMrgsAppId", new Class[] {String.class}, value);
		}
		
		void setMrgsUserId(String value) {
			MRGSReflection.invokeDynamicMethod(mInstance, "setMrgsUserId", new Class[] {String.class}, value);
		}
		
		void setMrgsId(String value) {
			MRGSReflection.invokeDynamicMethod(mInstance, "setMrgsId", new Class[] {String.class}, value);
		}
	}
	
	private String mAppId;
	
	/*
	 * (non-Javadoc)
	 * @see ru.pelraro.mrgservice.MRGSExtSDK#init(android.content.Context)
	 */
	@Override
	void init(Context context) {
		super.init(context);
		if (isEnable()) {
			// A null or empty app id, such as when no "appId" parameter was ever passed to
			// setParam, only logs an error and leaves the tracker uncreated.
			if ((mAppId == null) || (mAppId.length() <= 0)) {
				MRGSLog.error("Fail to initialize MyTracker. AppId in not set!");
			} else {
				// A missing library is treated as a configuration error and stops initialization
				// with an exception.
				if (!MRMyTracker.isClassExists())
					throw new RuntimeException("MyTracker is enabled in MRGService.xml but JAR-library does not included");
				// The debug flag comes from the SDK's own setting, and the custom params are read
				// from the library only after createTracker has run.
				MRMyTracker.setDebugMode(isDebug());
				MRMyTracker.createTracker(mAppId, context);
				// Using custom params data provider to add some custom parameters to statistics
				CustomParamsDataProvider customParams = MRMyTracker.getTrackerParams().getCustomParams();
				customParams.setMrgsAppId(MRGSApplication.instance().getAppId()); // Stats for App
				customParams.setMrgsId(MRGSDevice.instance().getOpenUDID());      // Stats for Device
				customParams.setMrgsUserId(MRGSUsers.instance().getCurrentUserId()); // Stats for User
				MRMyTracker.initTracker();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see ru.pelraro.mrgservice.MRGSExtSDK#setParam(java.lang.String, java.lang.String)
	 */
	@Override
	protected void setParam(String key, String val) {
		// Only the "appId" key is kept and any other key is ignored; init reads the stored value
		// afterwards.
		if ("appId".equals(key)) {
			mAppId = val;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see ru.pelraro.mrgservice.MRGSExtSDK#getSdkName()
	 */
	@Override
	String getSdkName() {
		return "MyTracker";
	}
	
	/*
	 * (non-Javadoc)
	 * @see ru.pelraro.mrgservice.MRGSExtSDK#isEnable()
	 */
	@Override
	boolean isEnable() {
		// Adds an API-level floor of 9 to the base check, and the three forwarding methods below
		// each use this combined check.
		return super.isEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
	
	void onReceive(Context context, Intent intent) {
		if (isEnable()) {
			// A fresh receiver is built for each broadcast; if construction fails, the Instance
			// holds null and invokeMethod only logs an error.
			MRGSReflection.Instance campaignReciever = MRGSReflection.createInstance(CAMPAIGN_RECEIVER_CLASS);
			campaignReciever.invokeMethod("onReceive", new Class[] {Context.class, Intent.class}, context, intent);
		}
	}
	
	void onStart(Activity activity) {
		if (isEnable()) {
			MRMyTracker.onStartActivity(activity);
		}
	}
	
	void onStop(Activity activity) {
		if (isEnable()) {
			MRMyTracker.onStopActivity(activity);
		}
	}
}
