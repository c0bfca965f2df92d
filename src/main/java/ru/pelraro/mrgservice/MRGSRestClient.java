package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * A blocking HTTP request: form parameters for POST, headers, time-outs. Callers run it off the
 * main thread.
 */
public class MRGSRestClient {
    public enum RequestMethod {
        GET,
        POST
    }

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectionTimeout = 30000;
    private int socketTimeout = 30000;
    private String formBody;
    private int responseCode;
    private String response;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public void AddParam(String name, String value) {
        params.put(name, value);
    }

    public void AddHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setConnectionTimeout(int milliseconds) {
        connectionTimeout = milliseconds;
    }

    public void setSocketTimeout(int milliseconds) {
        socketTimeout = milliseconds;
    }

    /**
     * A form body already encoded, sent instead of the params.
     */
    void setFormBody(String body) {
        formBody = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public void Execute(RequestMethod method) throws Exception {
        Execute(method, true);
    }

    /**
     * @param followRedirects whether an HTTP redirect is followed
     */
    public void Execute(RequestMethod method, boolean followRedirects) throws Exception {
        MRGSMap form = new MRGSMap();
        form.putAll(params);
        String body = formBody != null ? formBody : MRGS.formatForHTTP(form, null);
        String target = url;
        if (method == RequestMethod.GET && body.length() > 0) {
            target += (url.contains("?") ? "&" : "?") + body;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            responseCode = connection.getResponseCode();
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = in == null ? "" : MRGSStreamUtils.streamToString(in);
        } finally {
            connection.disconnect();
        }
    }
}
