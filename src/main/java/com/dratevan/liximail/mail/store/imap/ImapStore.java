/*
 * IMAP store whose settings check opens a session through MailConnector and closes it at once. The
 * server settings come from RemoteStore's parse of the store URI. The OAuth2 token provider is
 * kept so that each check hands it to the connector along with the settings and the socket
 * factory.
 */
package com.dratevan.liximail.mail.store.imap;

import android.net.ConnectivityManager;

import com.dratevan.liximail.mail.MailConnector;
import com.dratevan.liximail.mail.MessagingException;
import com.dratevan.liximail.mail.oauth.OAuth2TokenProvider;
import com.dratevan.liximail.mail.ssl.DefaultTrustedSocketFactory;
import com.dratevan.liximail.mail.store.RemoteStore;
import com.dratevan.liximail.mail.store.StoreConfig;

public class ImapStore extends RemoteStore {

    private final OAuth2TokenProvider oauthTokenProvider;

    public ImapStore(StoreConfig storeConfig, DefaultTrustedSocketFactory trustedSocketFactory,
                     ConnectivityManager connectivityManager, OAuth2TokenProvider oauthTokenProvider) throws MessagingException {
        super(storeConfig, trustedSocketFactory);
        this.oauthTokenProvider = oauthTokenProvider;
    }

    /** Connects and logs in, then disconnects. */
    public void checkImapConnection() throws MessagingException {
        // If connect or login fails, connect throws and close is never reached; on success the
        // session is closed at once, so no connection stays open.
        MailConnector.close(MailConnector.connect(mSettings, mTrustedSocketFactory, oauthTokenProvider));
    }
}
