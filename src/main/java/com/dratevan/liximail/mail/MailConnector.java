/*
 * Opens a logged-in Jakarta Mail connection for one ServerSettings. It builds session properties
 * under a protocol-specific prefix, picks a store or a transport by server type, and connects with
 * either the stored password or an OAuth2 token. Library errors come out as this package's
 * exceptions. The caller owns the returned service and ends it with close().
 */
package com.dratevan.liximail.mail;

import com.dratevan.liximail.mail.oauth.OAuth2TokenProvider;
import com.dratevan.liximail.mail.ssl.DefaultTrustedSocketFactory;

import java.util.Locale;
import java.util.Properties;

import jakarta.mail.Service;
import jakarta.mail.Session;

/**
 * Connects to an IMAP, POP3 or SMTP server through Jakarta Mail and logs in, with the server's
 * security and, for XOAUTH2, the token of the OAuth2TokenProvider (else the URI's password).
 */
public class MailConnector {

    /**
     * Timeouts in milliseconds: 15 s to connect and 30 s per read. They are strings because they
     * go into the session Properties. TOKEN_TIMEOUT is passed to the token provider.
     */
    static final String CONNECT_TIMEOUT = "15000";
    static final String READ_TIMEOUT = "30000";
    static final long TOKEN_TIMEOUT = 30000;

    /**
     * Returns the connected service; the caller closes it with {@link #close(Service)}.
     */
    public static Service connect(ServerSettings settings, DefaultTrustedSocketFactory socketFactory,
                                  OAuth2TokenProvider tokenProvider) throws MessagingException {
        boolean ssl = settings.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED;
        // Implicit TLS adds "s" to the protocol. Example: IMAP with SSL_TLS_REQUIRED gives "imaps"
        // and the prefix "mail.imaps.", while SMTP with STARTTLS stays "smtp".
        String protocol = settings.type.name().toLowerCase(Locale.US) + (ssl ? "s" : "");
        String prefix = "mail." + protocol + ".";
        Properties props = new Properties();
        props.put(prefix + "connectiontimeout", CONNECT_TIMEOUT);
        props.put(prefix + "timeout", READ_TIMEOUT);
        props.put(prefix + "auth", "true");
        props.put(prefix + "ssl.socketFactory", socketFactory.getSocketFactory());
        if (ssl) {
            props.put(prefix + "ssl.enable", "true");
        } else if (settings.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            props.put(prefix + "starttls.enable", "true");
            props.put(prefix + "starttls.required", "true");
        }
        // For XOAUTH2 the token replaces the stored password as the login secret; with no
        // provider, the password from the settings is sent.
        String password = settings.password;
        if (settings.authenticationType == AuthType.XOAUTH2) {
            props.put(prefix + "auth.mechanisms", "XOAUTH2");
            if (tokenProvider != null) {
                password = tokenProvider.getToken(settings.username, TOKEN_TIMEOUT);
            }
        }
        try {
            Session session = Session.getInstance(props);
            Service service;
            if (settings.type == ServerSettings.Type.SMTP) {
                service = session.getTransport(protocol);
            } else {
                service = session.getStore(protocol);
            }
            service.connect(settings.host, settings.port, settings.username, password);
            return service;
        } catch (jakarta.mail.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e.getMessage());
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public static void close(Service service) {
        try {
            // A failing close is ignored, so close() never throws.
            service.close();
        } catch (jakarta.mail.MessagingException e) {
            // nothing left to do: the connection is gone either way
        }
    }
}
