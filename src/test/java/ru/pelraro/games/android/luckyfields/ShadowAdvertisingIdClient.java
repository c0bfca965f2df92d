/*
 * Replaces AdvertisingIdClient under Robolectric, taking the advertising id from the static id
 * field. With no id set, the lookup fails as if Play services were missing; otherwise it returns
 * that id with limit-ad-tracking off.
 */
package ru.pelraro.games.android.luckyfields;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** The host's Google Play services for the advertising id (robolectric.properties): absent unless a test gives an id. */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    public static String id;

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
        if (id == null) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        return new AdvertisingIdClient.Info(id, false);
    }

    /**
     * Robolectric calls this between tests, so an id set by one test never reaches the next.
     */
    @Resetter
    public static void reset() {
        id = null;
    }
}
