package com.dratevan.liximail.mail;

/**
 * An outgoing mail server (SMTP, WebDAV) of an account.
 */
public abstract class Transport {

    public static String createTransportUri(ServerSettings server) {
        return server.toUri();
    }

    public abstract void open() throws MessagingException;

    /** Closes the connection, if any; safe to call when none is open. */
    public abstract void close();
}
