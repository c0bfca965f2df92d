/* Stand-in for the Fyber SDK's start-up builder (com.fyber.Fyber); no Fyber server here. */
package com.fyber;

import android.app.Activity;

/** Keeps the settings the SDK was started with. */
public final class Fyber {
    private static Fyber started;

    private final String appId;
    private String securityToken;
    private String userId;

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public Fyber withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public void start() {
        started = this;
    }
}
