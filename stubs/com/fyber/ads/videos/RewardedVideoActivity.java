/*
 * Stand-in for the Fyber SDK's rewarded video screen (com.fyber.ads.videos.RewardedVideoActivity);
 * no Fyber server here, so it is never shown: only the result extra that AdHelper reads.
 */
package com.fyber.ads.videos;

import android.app.Activity;

public class RewardedVideoActivity extends Activity {
    /** The result extra that tells how the video ended. */
    public static final String ENGAGEMENT_STATUS = "ENGAGEMENT_STATUS";
    /** That extra's value when the video was watched to the end. */
    public static final String REQUEST_STATUS_PARAMETER_FINISHED_VALUE = "CLOSE_FINISHED";
}
