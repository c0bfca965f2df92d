package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the external-SDK wrappers. Each reads its own element of the ExternalSDK section of
 * MRGService.xml, for example {@code <Flurry enable="true" debug="false" applicationKey="..."/>}:
 * the attributes "enable" and "debug" are kept here by SDK name, so that the objects the modules
 * make for that SDK are switched on too; every other attribute goes to setParam and into the
 * params that MRGSSettings.getExtSdkOptions hands to the modules.
 */
abstract class MRGSExtSDK {
    private static final Set<String> enabledSdks = new HashSet<>();
    private static final Set<String> debugSdks = new HashSet<>();
    private final Bundle _params = new Bundle();

    abstract String getSdkName();

    protected abstract void setParam(String key, String value);

    void init(Context context) {
    }

    boolean isEnable() {
        return enabledSdks.contains(getSdkName());
    }

    boolean isDebug() {
        return debugSdks.contains(getSdkName());
    }

    void debug(String message) {
        if (isDebug()) {
            MRGSLog.d(getSdkName() + ": " + message);
        }
    }

    Bundle getParams() {
        return _params;
    }

    /**
     * Reads the attributes of the element the parser stands on and leaves the parser on its end
     * tag.
     */
    void readSettings(XmlPullParser xpp) throws XmlPullParserException, IOException {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String key = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            if ("enable".equals(key)) {
                setFlag(enabledSdks, "true".equals(value));
            } else if ("debug".equals(key)) {
                setFlag(debugSdks, "true".equals(value));
            } else {
                _params.putString(key, value);
                setParam(key, value);
            }
        }
        xpp.nextTag();
        xpp.require(XmlPullParser.END_TAG, null, getSdkName());
    }

    private void setFlag(Set<String> names, boolean on) {
        if (on) {
            names.add(getSdkName());
        } else {
            names.remove(getSdkName());
        }
    }
}
