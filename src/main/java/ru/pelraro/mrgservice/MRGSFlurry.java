/*
 * Forwards session, error and event calls to the Flurry agent by reflection, so the library is
 * needed only when Flurry is enabled in MRGService.xml. setParam must supply the application key
 * before init. When enabled, init checks for the library, starts the agent with that key, turns
 * off its uncaught-exception capture, ties its logging to the debug setting and sets the user id
 * to the device's OpenUDID. The session, error and event methods do nothing unless isEnable holds,
 * which also needs Gingerbread or newer.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.Map;

class MRGSFlurry extends MRGSExtSDK {
	
	private String _appKey = ""; // Application Key
									
	@Override
	protected void setParam(String name, String val) {
		// Any other parameter name is ignored; name must not be null.
		if (name.equals("applicationKey")) _appKey = val;
	}

	@Override
	String getSdkName() {
		return "Flurry";
	}

	@Override
	void init(Context context) {
		super.init(context);

		if (isEnable()) {
			debug("Flurry init");
			boolean exists = MRGSReflection.isClassExists("com.flurry.android.FlurryAgent");
			if (!exists)
				throw new RuntimeException("Flurry is enabled in MRGService.xml but JAR-library does not included");

			// initialize the Flurry client
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "init",
					new Class[] { Context.class, String.class }, context, _appKey);
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "setCaptureUncaughtExceptions",
					new Class[] { boolean.class }, false);
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "setLogEnabled",
					new Class[] { boolean.class }, this.isDebug());
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "setLogEvents",
					new Class[] { boolean.class }, this.isDebug());
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "setUserId",
					new Class[] { String.class }, MRGSDevice.instance().getOpenUDID());
		}
	}

	@Override
	boolean isEnable() {
		return super.isEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Opens an agent session for the activity; onStop closes it.
	 */
	void onStart(Activity activity) {
		if (isEnable()){
			debug("Flurry onStart " + _appKey);
            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "onStartSession",
                    new Class[] { Context.class }, activity);
		}
	}

	void onStop(Activity activity) {
		if (isEnable()) {
			debug("Flurry onStop");
            MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "onEndSession",
                    new Class[] { Context.class }, activity);
		}
	}

	void onError(String errorId, String message, Throwable throwable) {
		if (isEnable()){
			debug("Flurry onError");
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "onError",
					new Class[] { String.class, String.class, Throwable.class }, errorId, message, throwable);
		}
	}
	
	void addEvent(String key){
		if (isEnable()){
			debug("Flurry onEvent " + key);
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "logEvent",
					new Class[] { String.class }, key);
		}
	}
	void addEvent(String key, Map<String, String> parameters){
		if (isEnable()) {
			debug("Flurry onEventWithParams " + key);
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "logEvent",
					new Class[] { String.class, Map.class }, key, parameters);
		}
	}

	/**
	 * Logs under "pay_" plus the product id, so product "gems100" is logged as event
	 * "pay_gems100".
	 */
	void addPayEvent(String productId, Map<String, String> parameters){
		if (isEnable()) {
			debug("Flurry onPayEventWithParams " + productId);
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "logEvent",
					new Class[] { String.class, Map.class }, "pay_" + productId, parameters);
		}
	}

	/**
	 * With timed true, the event stays open until stopEvent is called with the same key.
	 */
	void addEvent(String key, Map<String, String> parameters, boolean timed){
		if (isEnable()) {
			debug("Flurry onEventWithParams " + key);
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "logEvent",
					new Class[] { String.class, Map.class, boolean.class }, key, parameters, timed);
			
		}
	}
	
	void stopEvent(String key){
		if (isEnable()) {
			debug("Flurry stopEvent " + key);
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "endTimedEvent",
					new Class[] {String.class }, key);
			
		}
	}

	/**
	 * Ends a timed event and passes parameters along with the end.
	 */
	void stopEvent(String key, Map<String, String> parameters){
		if (isEnable()) {
			debug("Flurry stopEvent " + key);
			MRGSReflection.invokeStaticMethod("com.flurry.android.FlurryAgent", "endTimedEvent",
					new Class[] { String.class, Map.class }, key, parameters);
		}
	}

}
