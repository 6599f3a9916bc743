package com.dratevan.liximail.mail.store.webdav;

import android.util.Base64;

import com.dratevan.liximail.mail.AuthenticationFailedException;
import com.dratevan.liximail.mail.MessagingException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

/**
 * HTTP(S) access to a WebDAV (Exchange) server given by a webdav URI
 * ({@code webdav[+ssl+|+tls+]://user:password@host[:port]}, user and password URL-encoded).
 */
public class WebDavHttpClient {

    public static class WebDavHttpClientFactory {

        public WebDavHttpClientFactory() {
        }

        public WebDavHttpClient create() {
            return new WebDavHttpClient();
        }
    }

    /**
     * Sends a GET with basic auth to the URI's host (HTTPS for +ssl+ and +tls+). A 401 answer throws
     * AuthenticationFailedException; another error answer or no answer a MessagingException.
     */
    public void checkLogin(String uri) throws MessagingException {
        int code;
        try {
            URI u = new URI(uri);
            boolean https = u.getScheme().contains("ssl") || u.getScheme().contains("tls");
            HttpURLConnection connection = (HttpURLConnection) new URL(https ? "https" : "http", u.getHost(), u.getPort(), "/").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (u.getUserInfo() != null) {
                String[] parts = u.getUserInfo().split(":", 2);
                String credentials = URLDecoder.decode(parts[0], "UTF-8") + ":" + (parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            code = connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            throw new MessagingException("WebDAV server not reached: " + e.getMessage(), e);
        }
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new AuthenticationFailedException("WebDAV login refused");
        }
        if (code >= 400) {
            throw new MessagingException("WebDAV server answered " + code);
        }
    }
}
