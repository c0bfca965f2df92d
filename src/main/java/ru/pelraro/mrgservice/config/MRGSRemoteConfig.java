/*
 * Lazily created singleton that records whether the remote config asks for SSL. getConfig fetches
 * the config synchronously through MRGSRemoteConfigRequest when device reachability is above 0 and
 * sets ready. isReady and useSSL then report the result.
 */
package ru.pelraro.mrgservice.config;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSRemoteConfig {

    private static final String SSL_SCHEME = "https";

    private static MRGSRemoteConfig self;
    private boolean ready;
    private boolean useSSL;

    public static MRGSRemoteConfig getInstance() {
        if (self == null)
            synchronized (MRGSRemoteConfig.class) {
                if (self == null)
                    self = new MRGSRemoteConfig();
            }
        return self;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean useSSL() {
        return useSSL;
    }

    public void getConfig(String bundle) {
        int reachability = MRGSDevice.instance().getReachability();
        // At reachability 0 or below, no request is made, ready becomes false and useSSL keeps its
        // previous value.
        if (reachability > 0) {
            MRGSRemoteConfigRequest request = new MRGSRemoteConfigRequest();
            String config = request.requestConfig(bundle);
            MRGSLog.vp("MRGSRemoteConfig from server: " + config);
            if (MRGSStringUtils.isEmpty(config)) {
                MRGSLog.vp("MRGSRemoteConfig got empty remote config");
                useSSL = false;
            } else {
                // Only the text "https", ignoring case and surrounding whitespace, enables SSL. A
                // failed request returns "", which disables SSL and still marks the config ready.
                useSSL = config.trim().equalsIgnoreCase(SSL_SCHEME);
            }
            ready = true;
        } else
            ready = false;
    }

}
