/* Stand-in for the Fyber SDK's ad format (com.fyber.ads.AdFormat). */
package com.fyber.ads;

public enum AdFormat {
    REWARDED_VIDEO
}
