/* Stand-in for the IronSource SDK's logger tags (com.ironsource.mediationsdk.logger.IronSourceLogger). */
package com.ironsource.mediationsdk.logger;

public final class IronSourceLogger {
    public enum IronSourceTag {
        API
    }

    private IronSourceLogger() {
    }
}
