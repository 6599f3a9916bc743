package com.dratevan.liximail.mail.ssl;

import android.content.Context;

import javax.net.ssl.SSLSocketFactory;

/**
 * Gives the SSL sockets for the mail servers: the platform's default SSL context, so its default
 * trust (the system's trusted certificates) decides which servers are accepted.
 */
public class DefaultTrustedSocketFactory {

    public DefaultTrustedSocketFactory(Context context) {
    }

    public SSLSocketFactory getSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
