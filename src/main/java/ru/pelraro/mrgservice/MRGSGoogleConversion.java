/*
 * Feeds install referrers and conversion events to the AdWords conversion-tracking library by
 * reflection. setParam fills the conversion id and three labels from MRGService.xml, and init
 * verifies that the library is present when tracking is enabled. Each report method sends the same
 * conversion id with its own label. Every receive and report call is skipped unless isEnable
 * holds, which also needs Gingerbread or newer.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MRGSGoogleConversion extends MRGSExtSDK{
	
	/**
	 * Empty until setParam supplies it; the three labels below are filled the same way.
	 */
	private String CONVERSION_ID = "";
	private String FIRST_RUN_LABEL = "";
	private String EFFECTIVE_REGISTRATION_LABEL = "";
	private String FIRST_PURCHASE_LABEL = "";
	
	@Override
	protected void setParam(String name, String val) {
		if ("conversionId".equals(name)) this.CONVERSION_ID = val;
		else if ("firstRunLabel".equals(name)) this.FIRST_RUN_LABEL = val;
		else if ("effectiveRegLabel".equals(name)) this.EFFECTIVE_REGISTRATION_LABEL = val;
		else if ("firstPurchaseLabel".equals(name)) this.FIRST_PURCHASE_LABEL = val;
	}

	@Override
	String getSdkName() {
		return "GoogleConversion";
	}

	@Override
	void init(Context context) {
		super.init(context);
		if (this.isEnable()){
			boolean exists = MRGSReflection.isClassExists("com.google.ads.conversiontracking.AdWordsConversionReporter");
			if (!exists)
				throw new RuntimeException("Google Conversion is enabled in MRGService.xml but JAR-library does not included");
		}
	}

	@Override
	boolean isEnable() {
		return super.isEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Creates a new library install receiver for each broadcast and passes it the context and
	 * intent.
	 */
	void onReceive(Context context, Intent intent) {
		if (this.isEnable()) {
			MRGSReflection.Instance receiver = MRGSReflection.createInstance("com.google.ads.conversiontracking.InstallReceiver");
			receiver.invokeMethod("onReceive", new Class[]{Context.class, Intent.class}, context, intent);
		}
	}

	/**
	 * Turns on the library's automatic usage reports for the stored conversion id, using the app
	 * context.
	 */
	void enableAutomatedUsageReporting(){
		if (this.isEnable()) {
			Context context = MRGService.getAppContext();
			MRGSReflection.invokeStaticMethod("com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter",
					"enableAutomatedUsageReporting", new Class[]{Context.class, String.class}, context, CONVERSION_ID);
		}
	}
	
	/**
	 * Reports the first-run label with the fixed value "0.00" and a false flag; the other two
	 * report methods differ only in their label.
	 */
	void trackFirstRun(){
		if (this.isEnable())
		{
			Context context = MRGService.getAppContext();
			MRGSReflection.invokeStaticMethod("com.google.ads.conversiontracking.AdWordsConversionReporter", "reportWithConversionId",
					new Class[] { Context.class, String.class, String.class, String.class, boolean.class},
					context, CONVERSION_ID, FIRST_RUN_LABEL, "0.00", false);
		}
	}

	void trackEffectiveRegistration(){
		if (this.isEnable())
		{
			Context context = MRGService.getAppContext();
			MRGSReflection.invokeStaticMethod("com.google.ads.conversiontracking.AdWordsConversionReporter", "reportWithConversionId",
					new Class[] { Context.class, String.class, String.class, String.class, boolean.class},
					context, CONVERSION_ID, EFFECTIVE_REGISTRATION_LABEL, "0.00", false);
		}
	}
	
	void trackPurchase(){
		if (this.isEnable())
		{
			Context context = MRGService.getAppContext();
			MRGSReflection.invokeStaticMethod("com.google.ads.conversiontracking.AdWordsConversionReporter", "reportWithConversionId",
					new Class[] { Context.class, String.class, String.class, String.class, boolean.class},
					context, CONVERSION_ID, FIRST_PURCHASE_LABEL, "0.00", false);
		}
	}

}
