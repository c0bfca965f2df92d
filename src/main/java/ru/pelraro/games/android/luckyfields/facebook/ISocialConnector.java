/*
 * Declares the lifecycle callbacks of an Android activity, so a host activity can forward each
 * event to a social network connector. Implementations see the activity result along with these
 * events.
 */
package ru.pelraro.games.android.luckyfields.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The ISocialConnector interface receives primary application lifecycle events
 * and passes them to social network services.
 */
public interface ISocialConnector {

    @SuppressWarnings("unused")
    void onCreate(Bundle savedInstanceState);

    /**
     * Unlike the other callbacks, this one also receives the activity that got the result, along
     * with its request code, result code and returned intent.
     */
    @SuppressWarnings("unused")
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    @SuppressWarnings("unused")
    void onSaveInstanceState(Bundle outState);

    @SuppressWarnings("unused")
    void onStart();

    @SuppressWarnings("unused")
    void onStop();

    @SuppressWarnings("unused")
    void onDestroy();

    @SuppressWarnings("unused")
    void onResume();

    @SuppressWarnings("unused")
    void onPause();
}
