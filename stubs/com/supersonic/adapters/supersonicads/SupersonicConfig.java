/* Stand-in for the Supersonic SDK's offerwall configuration (com.supersonic.adapters.supersonicads.SupersonicConfig). */
package com.supersonic.adapters.supersonicads;

import java.util.HashMap;
import java.util.Map;

/** Keeps the settings an offerwall would be opened with. */
public final class SupersonicConfig {
    private static final SupersonicConfig config = new SupersonicConfig();

    private final Map<String, String> offerwallCustomParams = new HashMap<>();
    private boolean clientSideCallbacks = true;

    private SupersonicConfig() {
    }

    public static SupersonicConfig getConfigObj() {
        return config;
    }

    public void setOfferwallCustomParams(Map<String, String> params) {
        offerwallCustomParams.clear();
        offerwallCustomParams.putAll(params);
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks) {
        this.clientSideCallbacks = clientSideCallbacks;
    }
}
