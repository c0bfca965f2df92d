/*
 * Runs a single GET against the geo host on a background thread and turns a JSON body with a
 * "country" key into a Country. The result, or null, is then posted to the UI thread for the
 * listener. Each execute call starts its own lookup, and nothing is cached or shared between
 * calls.
 */
package ru.pelraro.mrgservice.request;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.data.Country;

/**
 * The geo-IP lookup at MRGSHost.getGEO(), as gdpr.ServerCountryRequest does it, but reporting the
 * region too. The listener always hears back on the UI thread, with null on any failure.
 */
public class CountryRequest {

    public interface ResponseListener {
        void onCountryRequest(@Nullable Country country);
    }

    private final ResponseListener _listener;

    public CountryRequest(ResponseListener listener) {
        _listener = listener;
    }

    public void execute() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Country country = null;
                // With reachability of zero or less, no request is made, but the listener is still
                // called with null.
                if (MRGSDevice.instance().getReachability() > 0) {
                    MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getGEO());
                    try {
                        client.Execute(MRGSRestClient.RequestMethod.GET, false);
                        // Any status other than 200, or an empty body, leaves country null.
                        if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String response = client.getResponse();
                            if (!TextUtils.isEmpty(response)) {
                                MRGSMap map = MRGSJson.mapWithString(response);
                                // Only "country" is required, and "region" may be absent and stay
                                // null. A non-string value fails the cast, and the catch below
                                // turns that into null.
                                if (map != null && map.get("country") != null) {
                                    country = new Country();
                                    country.country = (String) map.get("country");
                                    country.region = (String) map.get("region");
                                }
                            }
                        }
                    } catch (Throwable th) {
                        MRGSLog.error("Fail to get the user country", th);
                        // The catch also covers a failure after the Country was built, so a
                        // half-filled object is never delivered.
                        country = null;
                    }
                }

                // The lambda needs a final copy because country is reassigned above.
                final Country result = country;
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With a null listener the result is simply dropped.
                        if (_listener != null) {
                            _listener.onCountryRequest(result);
                        }
                    }
                });
            }
        });
    }
}
