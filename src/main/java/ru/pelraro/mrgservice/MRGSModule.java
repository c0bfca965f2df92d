/*
 * Contract for an MRGS module: name and version strings, an init step that reports success as a
 * boolean, and start and stop callbacks for activities and for the app.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

public interface MRGSModule {

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();

    boolean init(MRGService service, Bundle settings, Bundle mrgsSettings);

    void onStart(Activity activity);

    void onAppStart(Activity activity);

    void onStop(Activity activity);

    void onAppStop(Activity activity);
}
