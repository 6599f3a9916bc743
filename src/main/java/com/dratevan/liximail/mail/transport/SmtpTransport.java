/*
 * SMTP transport that parses the transport URI once, in the constructor, and opens a MailConnector
 * session in open. The session is held in mService until close, unlike the stores' checks, which
 * close at once. close does nothing when no session is open, so it can be called more than once.
 */
package com.dratevan.liximail.mail.transport;

import com.dratevan.liximail.mail.MailConnector;
import com.dratevan.liximail.mail.MessagingException;
import com.dratevan.liximail.mail.ServerSettings;
import com.dratevan.liximail.mail.Transport;
import com.dratevan.liximail.mail.oauth.OAuth2TokenProvider;
import com.dratevan.liximail.mail.ssl.DefaultTrustedSocketFactory;
import com.dratevan.liximail.mail.store.StoreConfig;

import jakarta.mail.Service;

/**
 * SMTP server from the transport URI of the StoreConfig.
 */
public class SmtpTransport extends Transport {

    private final ServerSettings mSettings;
    private final DefaultTrustedSocketFactory mTrustedSocketFactory;
    private final OAuth2TokenProvider oauthTokenProvider;
    /**
     * Null before open and after close. open overwrites it without closing an earlier session, so
     * each open needs a matching close.
     */
    private Service mService;

    public SmtpTransport(StoreConfig storeConfig, DefaultTrustedSocketFactory trustedSocketFactory,
                         OAuth2TokenProvider oauthTokenProvider) throws MessagingException {
        mSettings = ServerSettings.fromUri(storeConfig.getTransportUri());
        mTrustedSocketFactory = trustedSocketFactory;
        this.oauthTokenProvider = oauthTokenProvider;
    }

    @Override
    public void open() throws MessagingException {
        // If connect throws, mService keeps its previous value.
        mService = MailConnector.connect(mSettings, mTrustedSocketFactory, oauthTokenProvider);
    }

    @Override
    public void close() {
        if (mService != null) {
            MailConnector.close(mService);
            // Clearing the field makes a second close skip the branch, so the same service is not
            // closed twice.
            mService = null;
        }
    }
}
