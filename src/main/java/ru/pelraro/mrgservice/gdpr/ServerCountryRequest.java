/*
 * Looks up the device's country code over HTTP off the main thread and reports it to a listener on
 * the UI thread. If the device is reachable, execute sends a GET to the geo endpoint, parses the
 * JSON body and reads its "country" entry. A non-200 status, an empty body, an exception or no
 * network all report null instead.
 */
package ru.pelraro.mrgservice.gdpr;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;

class ServerCountryRequest {

    private static final String GEO_IP_HOST = "https://geo.example/country";

    /**
     * Set once by the constructor; if null, the result is silently dropped.
     */
    private ResponseListener _listener;

    public interface ResponseListener {

        void onCountryRequest(String countryCode);

    }

    ServerCountryRequest(ResponseListener listener) {
        _listener = listener;
    }

    void execute() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Stays null unless every check below passes.
                String code = null;
                // A reachability of zero or less skips the request entirely.
                if (MRGSDevice.instance().getReachability() > 0) {
                    MRGSRestClient client = new MRGSRestClient(GEO_IP_HOST);
                    try {
                        client.Execute(MRGSRestClient.RequestMethod.GET, false);
                        if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String response = client.getResponse();
                            if (!TextUtils.isEmpty(response)) {
                                MRGSMap map = MRGSJson.mapWithString(response);
                                if (map != null) {
                                    // A missing "country" key also leaves code null.
                                    code = (String)map.get("country");
                                }
                            }
                        }
                    } catch (Throwable th) {
                        MRGSLog.error("Fail to check user tickets in Example support");
                    }
                }

                // Runs on every path, including after a caught exception, so each execute call
                // produces one callback.
                onCountryReceived(code);
            }
        });
    }

    private void onCountryReceived(final String country) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onCountryRequest(country);
                }
            }
        });
    }

}
