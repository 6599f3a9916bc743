/*
 * An immutable description of one mail server, with toUri() and fromUri() converting it to and
 * from the string stored on an Account. Type holds the default ports that fromUri uses when the
 * URI has no port. fromUri reverses toUri: the scheme gives the type and security, and the user
 * info gives the optional auth prefix, the user and the password.
 */
package com.dratevan.liximail.mail;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * One mail server of an account and its URI form, the one the account keeps:
 * {@code imap|pop3|smtp[+tls+|+ssl+]://[XOAUTH2:]user:password@host[:port]}, user and password
 * URL-encoded and then quoted by java.net.URI (as GuessProvider2.changeProviderIncomingSetting
 * writes it). Without a port (as in the provider templates) the protocol's usual port is used.
 */
public class ServerSettings {

    public enum Type {
        /**
         * First the port for a plain or STARTTLS connection, then the port for implicit TLS.
         */
        IMAP(143, 993),
        POP3(110, 995),
        SMTP(587, 465);

        final int defaultPort;
        final int defaultSslPort;

        Type(int defaultPort, int defaultSslPort) {
            this.defaultPort = defaultPort;
            this.defaultSslPort = defaultSslPort;
        }
    }

    public final Type type;
    public final String host;
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    public final AuthType authenticationType;
    public final String username;
    public final String password;
    public final String clientCertificateAlias;

    public ServerSettings(Type type, String host, int port, ConnectionSecurity connectionSecurity,
                          AuthType authenticationType, String username, String password, String clientCertificateAlias) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
        this.clientCertificateAlias = clientCertificateAlias;
    }

    public String toUri() {
        String scheme = type.name().toLowerCase(Locale.US);
        // Example: IMAP over SSL gives the scheme "imap+ssl+", and SMTP with STARTTLS gives
        // "smtp+tls+".
        if (connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED) {
            scheme += "+ssl+";
        } else if (connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            scheme += "+tls+";
        }
        String userInfo = encode(username) + ":" + encode(password);
        if (authenticationType == AuthType.XOAUTH2) {
            // The prefix makes three colon-separated parts, which is how fromUri detects XOAUTH2.
            userInfo = AuthType.XOAUTH2 + ":" + userInfo;
        }
        try {
            return new URI(scheme, userInfo, host, port, null, null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Can't create URI for " + host, e);
        }
    }

    public static ServerSettings fromUri(String uri) throws MessagingException {
        try {
            URI u = new URI(uri);
            String scheme = u.getScheme();
            // Example: the scheme "imap+ssl+" splits on '+' to "imap", giving IMAP. An unknown
            // type throws and is wrapped below.
            Type type = Type.valueOf(scheme.split("\\+")[0].toUpperCase(Locale.US));
            ConnectionSecurity security;
            // The check looks at the whole scheme, and ssl is tested before tls, so "pop3+ssl+"
            // gives SSL_TLS_REQUIRED.
            if (scheme.contains("ssl")) {
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
            } else if (scheme.contains("tls")) {
                security = ConnectionSecurity.STARTTLS_REQUIRED;
            } else {
                security = ConnectionSecurity.NONE;
            }
            int port = u.getPort();
            // -1 means the URI has no port. Example: "imap+ssl+://imap.gmail.com" gets 993, and
            // "smtp+tls+://host" gets 587.
            if (port == -1) {
                port = security == ConnectionSecurity.SSL_TLS_REQUIRED ? type.defaultSslPort : type.defaultPort;
            }
            AuthType authType = AuthType.PLAIN;
            String username = null;
            String password = null;
            if (u.getUserInfo() != null) {
                // The -1 limit keeps a trailing empty password, so "user:" gives two parts. Only
                // three parts read the first one as an AuthType, and a name that is not one of its
                // constants throws.
                String[] parts = u.getUserInfo().split(":", -1);
                int i = 0;
                if (parts.length == 3) {
                    authType = AuthType.valueOf(parts[i++]);
                }
                username = URLDecoder.decode(parts[i++], "UTF-8");
                if (i < parts.length) {
                    password = URLDecoder.decode(parts[i], "UTF-8");
                }
            }
            return new ServerSettings(type, u.getHost(), port, security, authType, username, password, null);
        } catch (Exception e) {
            throw new MessagingException("Invalid server URI " + uri, e);
        }
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
