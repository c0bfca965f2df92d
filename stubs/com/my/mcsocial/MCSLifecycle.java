/*
 * Stand-in for the MCSocial SDK: the activity callbacks the host forwards. The offline networks
 * need no activity, so each callback is only logged.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public final class MCSLifecycle {
    private MCSLifecycle() {
    }

    public static void onCreate(Activity activity) {
        Log.i(MCSocial.LOG_TAG, "onCreate(" + activity.getLocalClassName() + ")");
    }

    public static void onStart(Activity activity) {
        Log.i(MCSocial.LOG_TAG, "onStart(" + activity.getLocalClassName() + ")");
    }

    public static void onStop(Activity activity) {
        Log.i(MCSocial.LOG_TAG, "onStop(" + activity.getLocalClassName() + ")");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(MCSocial.LOG_TAG, "onActivityResult(" + activity.getLocalClassName() + ", " + requestCode
                + ", " + resultCode + ")");
    }
}
