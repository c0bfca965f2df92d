/*
 * Loads SDK configuration from the asset MRGService.xml with a pull parser and exposes it as
 * Bundles. readSettingFile opens the asset and calls parse. parse expects a root MRGService
 * element whose first child is Options and whose next is ExternalSDK. readOptions fills the
 * private fields, and readSDKs hands each matching child element to the external SDK objects
 * registered in MRGService.instance(). getOptions returns the field defaults until a file has been
 * read, so it belongs after readSettingFile.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class MRGSSettings {

	// We don't use namespaces
    private static final String ns = null;
	
	private boolean _debug = false;
	private boolean _testDevice = false;
	private boolean _crashReports = false;
	private boolean _localPushNotification = false;

	private boolean _locations = false;

	private String _pushNotification = null;
	private String _pushIcon = null;
	private String _pushLargeIcon = null;
	
	/**
	 * Defaults stay in place when the file omits an element; billing falls back to google.
	 */
	private String _billingType = "google";
	private String _utmSource = null;
	
	String getPushNotification(){
		return _pushNotification;
	}
	
	/**
	 * Advances one event. For an element with text, it returns that text and moves on to the end
	 * tag. For an empty element, the next event is already the end tag, so it returns an empty
	 * string and leaves the parser there.
	 */
	private String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
		String result = "";
        if (xpp.next() == XmlPullParser.TEXT) {
            result = xpp.getText();
            xpp.nextTag();
        }
        return result;
    }
	
	private boolean readBoolean(XmlPullParser xpp, String key) 
			throws XmlPullParserException, IOException {
		xpp.require(XmlPullParser.START_TAG, ns, key);
		String res = readText(xpp);
	    xpp.require(XmlPullParser.END_TAG, ns, key);
	    // Only the exact text true gives true; True, 1 or an empty element all give false.
	    return res.equals("true");
	}
	
	private String readString(XmlPullParser xpp, String key) 
			throws XmlPullParserException, IOException {
		xpp.require(XmlPullParser.START_TAG, ns, key);
		String res = readText(xpp);
	    xpp.require(XmlPullParser.END_TAG, ns, key);
	    return res;
	}
	
    private void readOptions(XmlPullParser xpp) 
    		throws XmlPullParserException, IOException {
        xpp.require(XmlPullParser.START_TAG, ns, "Options");
        
        // Each known child is consumed by readBoolean or readString up to its own end tag, so the
        // next END_TAG event the loop meets is the closing Options tag.
        while (xpp.next() != XmlPullParser.END_TAG && 
				!"Options".equals(xpp.getName()) &&
        		xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
        	if (xpp.getEventType() == XmlPullParser.START_TAG){
        		
        		// A repeated element overwrites the value read earlier.
        		if (xpp.getName().equals("debug")){
        			_debug = readBoolean(xpp, "debug");
        		} else
        		if (xpp.getName().equals("testDevice")){
        			_testDevice = readBoolean(xpp, "testDevice");
        		} else
        		if (xpp.getName().equals("crashReports")){
        			_crashReports = readBoolean(xpp, "crashReports");
        		} else
        		if (xpp.getName().equals("localPushNotifications")){
        			_localPushNotification = readBoolean(xpp,"localPushNotifications");
        		} else
        		if (xpp.getName().equals("locations")){
        			_locations = readBoolean(xpp, "locations");
        		} else
        		if (xpp.getName().equals("pushNotifications")){
        			_pushNotification = readString(xpp, "pushNotifications");
        		} else
        		if (xpp.getName().equals("pushIcon")){
        			_pushIcon = readString(xpp, "pushIcon");
        		} else
        		if (xpp.getName().equals("pushLargeIcon")){
        			_pushLargeIcon = readString(xpp, "pushLargeIcon");
        		} else
        		if (xpp.getName().equals("billing")){
        			_billingType = readString(xpp, "billing");
        		} else
        		if (xpp.getName().equals("utmSource")) {
        			_utmSource = readString(xpp, "utmSource");
        		}
        	}
        }
        xpp.require(XmlPullParser.END_TAG, ns, "Options");
        // Moves to the next start tag, which readSDKs then requires to be ExternalSDK.
        xpp.nextTag();
    }

	
    private void readSDKs(XmlPullParser xpp) 
    		throws XmlPullParserException, IOException {
        xpp.require(XmlPullParser.START_TAG, ns, "ExternalSDK");
        
        MRGService service = MRGService.instance();
        
        List<MRGSExtSDK> sdkList = service.getExtsSDK();
        
        while (xpp.next() != XmlPullParser.END_TAG && 
				!"ExternalSDK".equals(xpp.getName()) &&
        		xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
        	if (xpp.getEventType() == XmlPullParser.START_TAG){
        		// Every registered SDK whose name equals the tag gets readSettings with the parser
        		// on that start tag; if two SDKs share a name, both are called.
        		for (MRGSExtSDK sdk : sdkList) {
        			if (xpp.getName().equals(sdk.getSdkName() )){
        				sdk.readSettings(xpp);
        			}
        		}
        	}
        }
        // Unlike readOptions this does not advance past the closing tag, so parsing stops here and
        // nothing after ExternalSDK is read.
        xpp.require(XmlPullParser.END_TAG, ns, "ExternalSDK");
    }
    
    
    private boolean parse(InputStream is) 
    		throws XmlPullParserException, IOException {
        try {
        	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
        	XmlPullParser xpp = factory.newPullParser();
        	xpp.setInput(new InputStreamReader(is));
            // Skips leading whitespace to the root start tag; require then throws if the root is
            // not MRGService.
            xpp.nextTag();
            xpp.require(XmlPullParser.START_TAG, ns, "MRGService");
            xpp.nextTag();
        	readOptions(xpp);
        	readSDKs(xpp);
        } finally {
        	// The asset stream is closed whether parsing succeeds or throws.
        	is.close();
        }
        // Reaching here means the whole file parsed, so the result is true; any failure propagates
        // as an exception instead.
        return true;
    }
    
	boolean readSettingFile(Context context){
		boolean res = false;
		
        try {
        	// Every failure is logged and leaves res false, while fields set before the failure
        	// keep their parsed values.
        	res = parse(context.getAssets().open("MRGService.xml"));
        } catch (XmlPullParserException e) {
        	MRGSLog.error("MRGService.xml parsing error - " + e.getMessage(), e);
        } catch (IOException e) {
        	MRGSLog.error("MRGService.xml read file error - " + e.getMessage(), e);
        } catch (Throwable e) {
        	MRGSLog.error("MRGService.sml other error - " + e.getMessage(), e);
        }
        return res;
	}
	
	/**
	 * The params each external SDK read from its element, keyed by SDK name.
	 */
	Bundle getExtSdkOptions() {
		Bundle options = new Bundle();
		for (MRGSExtSDK sdk : MRGService.instance().getExtsSDK()) {
			// SDKs with empty params are left out, so the bundle holds only SDKs that read
			// something.
			if (!sdk.getParams().isEmpty()) {
				options.putBundle(sdk.getSdkName(), sdk.getParams());
			}
		}
		return options;
	}

	Bundle getOptions(){
		Bundle opt = new Bundle();
		opt.putBoolean("debug", _debug);
		opt.putBoolean("locations", _locations);
		opt.putBoolean("testDevice", _testDevice);
		opt.putBoolean("crashReports", _crashReports);
		opt.putBoolean("localPushNotifications", _localPushNotification);
		
		// pushIcon and billing are always put, pushIcon possibly as a null value, while
		// pushLargeIcon, pushNotifications and utmSource appear only when the file supplied them.
		opt.putString("pushIcon", _pushIcon);
		
		if (_pushLargeIcon != null)
			opt.putString("pushLargeIcon", _pushLargeIcon);
		
		opt.putString("billing", _billingType);
		
		if (_pushNotification != null)
			opt.putString("pushNotifications", _pushNotification);
		if (_utmSource != null)
			opt.putString("utmSource", _utmSource);
		return opt;
	}
}
