/*
 * Sends one consent record to the GDPR endpoint of the MRGS host as a POST on a background thread.
 * params are encoded into the query string, postParams go in as body parameters, and the app
 * bundle name is used as the User-Agent. The outcome, true only for HTTP 200, is then handed to
 * the listener on the UI thread.
 */
package ru.pelraro.mrgservice.gdpr;

import java.net.HttpURLConnection;
import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class UserAcceptedRequest {
    interface UserAcceptedRequestListener {
        void onUserAcceptanceSent(boolean accepted);
    }

    private final UserAcceptedRequestListener _listener;

    /**
     * The listener may be null, in which case the result is dropped.
     */
    UserAcceptedRequest(UserAcceptedRequestListener listener) {
        this._listener = listener;
    }

    void execute(final MRGSMap params, final MRGSMap postParams) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // With no reachability (0 or less), no request is made and false is reported.
                int reachability = MRGSDevice.instance().getReachability();

                if (reachability > 0) {
                    try {
                        // With null params, the URL ends in a bare "?".
                        String strParams = "";
                        if (params != null) {
                            strParams = MRGS.formatForHTTP(params, null);
                        }

                        String urlString = MRGService.getMRGSHost().getGDPR();
                        urlString += "?" + strParams;

                        MRGSRestClient rest = new MRGSRestClient(urlString);
                        if (postParams != null) {
                            // Every key and value is cast to String before being added as a body
                            // parameter.
                            for (Object object : postParams.entrySet()) {
                                Map.Entry entry = (Map.Entry) object;
                                String key = (String) entry.getKey();
                                String value = (String) entry.getValue();

                                rest.AddParam(key, value);
                            }
                        }

                        String userAgent = MRGSApplication.instance().getApplicationBundleName();

                        // The fallback keeps the User-Agent header from being empty.
                        if (MRGSStringUtils.isEmpty(userAgent)) {
                            userAgent = "Unknown MRGS Application";
                        }

                        rest.AddHeader("User-Agent", userAgent);

                        rest.Execute(MRGSRestClient.RequestMethod.POST);

                        // Only a 200 response counts as sent; 201 or 204 report false.
                        if (rest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            success = true;
                        }
                    } catch (Throwable th) {
                        MRGSLog.error("Failed to check user tickets in Example support");
                    }
                }

                // Reached once per execute call on every path, so the listener is called exactly
                // once.
                onServerResponse(success);
            }
        });
    }

    private void onServerResponse(final boolean success) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onUserAcceptanceSent(success);
                }
            }
        });
    }
}
