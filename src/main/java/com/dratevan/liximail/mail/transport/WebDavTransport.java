package com.dratevan.liximail.mail.transport;

import com.dratevan.liximail.mail.MessagingException;
import com.dratevan.liximail.mail.Transport;
import com.dratevan.liximail.mail.store.StoreConfig;
import com.dratevan.liximail.mail.store.webdav.WebDavHttpClient;

/**
 * Sending through the WebDAV server of the transport URI: open checks the login over HTTP(S).
 */
public class WebDavTransport extends Transport {

    private final StoreConfig mStoreConfig;

    public WebDavTransport(StoreConfig storeConfig) {
        mStoreConfig = storeConfig;
    }

    @Override
    public void open() throws MessagingException {
        new WebDavHttpClient.WebDavHttpClientFactory().create().checkLogin(mStoreConfig.getTransportUri());
    }

    @Override
    public void close() {
    }
}
