/*
 * POP3 store that checks its settings by connecting and disconnecting at once, using the server
 * settings that RemoteStore parsed.
 */
package com.dratevan.liximail.mail.store.pop3;

import com.dratevan.liximail.mail.MailConnector;
import com.dratevan.liximail.mail.MessagingException;
import com.dratevan.liximail.mail.ssl.DefaultTrustedSocketFactory;
import com.dratevan.liximail.mail.store.RemoteStore;
import com.dratevan.liximail.mail.store.StoreConfig;

public class Pop3Store extends RemoteStore {

    public Pop3Store(StoreConfig storeConfig, DefaultTrustedSocketFactory trustedSocketFactory) throws MessagingException {
        super(storeConfig, trustedSocketFactory);
    }

    /** Connects and logs in, then disconnects. */
    public void checkSettings() throws MessagingException {
        // Passes null as the token provider, unlike ImapStore and SmtpTransport.
        MailConnector.close(MailConnector.connect(mSettings, mTrustedSocketFactory, null));
    }
}
