/*
 * Sends one blocking form POST with HttpURLConnection and returns its status and whole body as
 * text. post serializes the map with ParamSerializer.serialize and passes it to request, which
 * writes it as UTF-8, reads either the success or the error stream, and disconnects before
 * returning. The returned ServerResponse holds the status and text read earlier, so it stays
 * readable after the connection is closed.
 */
package com.lanrevan.sdk.http;

import android.app.Activity;

import com.lanrevan.interfaceClass.ServerResponse;
import com.lanrevan.verification.ParamSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Form POSTs to the server. They block, so call them off the UI thread.
 */
public class RequestBuilder {
    /**
     * Applied to both connecting and reading, so a stalled server can hold a call for up to about
     * 30 seconds before an IOException.
     */
    private static final int TIMEOUT_MS = 15000;

    /** Posts formedData, the already serialized parameters, to url. */
    public static ServerResponse request(Activity activity, String url, String formedData,
            Map<String, String> parameters) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // formedData is sent exactly as given; no URL encoding happens here.
            out.write(formedData.getBytes("UTF-8"));
            out.close();
            // getResponseCode does not throw on 4xx or 5xx; the status is read and returned like
            // any other.
            final int status = connection.getResponseCode();
            // From 400 up, the body comes from the error stream, which may be null; the body is
            // then "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until end of stream, so the whole body is in memory before
                // returning.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            final String text = body.toString("UTF-8");
            return new ServerResponse() {
                @Override
                public int getStatusCode() {
                    return status;
                }

                @Override
                public String getBody() {
                    return text;
                }
            };
        } finally {
            // Runs on success and on every exception, so no path leaves the connection open.
            connection.disconnect();
        }
    }

    /**
     * Passes no Activity and lets request post the serialized map.
     */
    public static ServerResponse post(String url, Map<String, String> parameters) throws IOException {
        return request(null, url, ParamSerializer.serialize(parameters), parameters);
    }
}
