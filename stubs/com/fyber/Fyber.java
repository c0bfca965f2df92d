/*
 * Stand-in for the Fyber SDK's start-up builder (com.fyber.Fyber); no Fyber server here, so the
 * settings and the start have empty bodies.
 */
package com.fyber;

import android.app.Activity;

public final class Fyber {
    private Fyber() {
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber();
    }

    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public Fyber withUserId(String userId) {
        return this;
    }

    public void start() {
    }
}
