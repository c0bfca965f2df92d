/* Stand-in for the Supersonic SDK's factory (com.supersonic.mediationsdk.sdk.SupersonicFactory). */
package com.supersonic.mediationsdk.sdk;

public final class SupersonicFactory {
    private static Supersonic instance;

    private SupersonicFactory() {
    }

    public static synchronized Supersonic getInstance() {
        if (instance == null) {
            instance = new Supersonic();
        }
        return instance;
    }
}
