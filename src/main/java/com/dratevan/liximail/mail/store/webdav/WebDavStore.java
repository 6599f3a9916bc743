/*
 * WebDAV store whose settings check sends one authenticated HTTP(S) request to the host of the
 * store URI.
 */
package com.dratevan.liximail.mail.store.webdav;

import com.dratevan.liximail.mail.MessagingException;
import com.dratevan.liximail.mail.Store;
import com.dratevan.liximail.mail.store.StoreConfig;

public class WebDavStore extends Store {

    private final StoreConfig mStoreConfig;
    private final WebDavHttpClient.WebDavHttpClientFactory mHttpClientFactory;

    public WebDavStore(StoreConfig storeConfig, WebDavHttpClient.WebDavHttpClientFactory clientFactory) {
        mStoreConfig = storeConfig;
        mHttpClientFactory = clientFactory;
    }

    public void checkSettings() throws MessagingException {
        // Each check gets a new client, and the URI is read here rather than in the constructor,
        // so a later change to the config's store URI is used.
        mHttpClientFactory.create().checkLogin(mStoreConfig.getStoreUri());
    }
}
