/*
 * Fetches a URL with a GET and returns the open response body on HTTP 200, or null on any other
 * status or on any exception.
 */
package com.cf40.research.android.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    /**
     * The body of a GET on url, or null when it can't be fetched.
     */
    public static InputStream getStreamFromURL(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The connection stays open behind the returned stream, which the caller reads and
            // closes.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return connection.getInputStream();
            }
            connection.disconnect();
        } catch (Exception e) {
            Logs.e("HttpUtils", "getStreamFromURL failed: " + e.getMessage());
        }
        return null;
    }
}
