/*
 * Stand-in for the Supersonic SDK's offerwall configuration (com.supersonic.adapters.supersonicads.SupersonicConfig).
 * No offerwall opens here, so the setters have empty bodies.
 */
package com.supersonic.adapters.supersonicads;

import java.util.Map;

public final class SupersonicConfig {
    private static final SupersonicConfig config = new SupersonicConfig();

    private SupersonicConfig() {
    }

    public static SupersonicConfig getConfigObj() {
        return config;
    }

    public void setOfferwallCustomParams(Map<String, String> params) {
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks) {
    }
}
