package com.dratevan.liximail.mail.store;

import com.dratevan.liximail.mail.MessagingException;
import com.dratevan.liximail.mail.ServerSettings;
import com.dratevan.liximail.mail.Store;
import com.dratevan.liximail.mail.ssl.DefaultTrustedSocketFactory;

/**
 * A Store on a mail server (IMAP, POP3), set up from the store URI of its StoreConfig.
 */
public abstract class RemoteStore extends Store {

    protected final ServerSettings mSettings;
    protected final DefaultTrustedSocketFactory mTrustedSocketFactory;

    public RemoteStore(StoreConfig storeConfig, DefaultTrustedSocketFactory trustedSocketFactory) throws MessagingException {
        mSettings = ServerSettings.fromUri(storeConfig.getStoreUri());
        mTrustedSocketFactory = trustedSocketFactory;
    }

    public static String createStoreUri(ServerSettings server) {
        return server.toUri();
    }
}
