/*
 * Fetches the remote config text with a GET to the config host followed by the bundle and a
 * trailing slash, with 5000 ms connection and socket timeouts. A non-200 status returns an empty
 * string, and so does any thrown error, which is logged first.
 */
package ru.pelraro.mrgservice.config;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGService;

class MRGSRemoteConfigRequest {

    String requestConfig(String bundle) {
        MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getConfig() + bundle + "/");
        client.setConnectionTimeout(5000);
        client.setSocketTimeout(5000);
        try {
            client.Execute(MRGSRestClient.RequestMethod.GET);
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String config = client.getResponse();
                MRGSLog.vp("MRGSRemoteConfigRequest got config: " + config);
                return config;
            }
        } catch (Throwable getConfigThrowable) {
            MRGSLog.error("MRGSRemoteConfigRequest error getting remote config", getConfigThrowable);
        }
        return "";
    }

}
