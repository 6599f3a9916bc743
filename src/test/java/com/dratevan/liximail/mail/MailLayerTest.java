package com.dratevan.liximail.mail;

import android.content.Context;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.Globals;
import com.dratevan.liximail.Preferences;
import com.dratevan.liximail.activity.setup.AccountSetupBasics.Provider;
import com.dratevan.liximail.mail.store.RemoteStore;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import drabevio.App;
import drabevio.utils.GuessProvider2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The mail layer as GuessProvider2 drives it, against GreenMail on loopback. Its SSL servers use
 * the key of the JVM's trust store (javax.net.ssl.trustStore: the build's target/stubs.p12).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailLayerTest {
    /**
     * EMAIL is both the address and the login name of the single GreenMail user.
     */
    private static final String EMAIL = "user@example.com";
    private static final String PASSWORD = "secret-1";
    /**
     * Mixes characters that have a meaning in a URI (colon, at sign, plus, space, percent, slash)
     * with a non-ASCII letter, so a URI round trip must escape and unescape every one of them
     * exactly.
     */
    private static final String ODD_PASSWORD = "p:w@d+ %é/";

    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;

    @BeforeClass
    public static void keyStore() {
        // Runs once before any server starts, so GreenMail's SSL servers present the key from the
        // same file the client trusts; the key store and the key reuse the trust store's password.
        System.setProperty("greenmail.tls.keystore.file", System.getProperty("javax.net.ssl.trustStore"));
        System.setProperty("greenmail.tls.keystore.password", System.getProperty("javax.net.ssl.trustStorePassword"));
        System.setProperty("greenmail.tls.key.password", System.getProperty("javax.net.ssl.trustStorePassword"));
    }

    @Before
    public void startServers() {
        // dynamicPort gives each protocol of the set a free port, so port() must be asked on each
        // run rather than fixed numbers used.
        greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.ALL));
        greenMail.start();
        // Registers the address, the login name and the password of the only account any test logs
        // in with.
        greenMail.setUser(EMAIL, EMAIL, PASSWORD);
    }

    @After
    public void stopServers() {
        // Stopping after each test frees the ports, so the next test starts from a fresh server.
        greenMail.stop();
    }

    @Test
    public void rightPasswordPassesAndWrongOneIsRefused() throws Exception {
        // For each protocol the right password must pass, and "wrong" must fail with
        // AuthenticationFailedException in particular; the scheme names the failing protocol in
        // the assertion message.
        for (String scheme : new String[]{"imap", "pop3", "smtp"}) {
            // A scheme without a +ssl+ or +tls+ suffix asks for no connection security, matching
            // GreenMail's plain ports.
            String template = scheme + "://127.0.0.1:" + port(scheme);
            check(template, PASSWORD, false);
            assertThrows(scheme, AuthenticationFailedException.class, () -> check(template, "wrong", false));
        }
    }

    @Test
    public void xoauth2LogsInWithTheStoredTokenForImapAndSmtp() throws Exception {
        // The token GreenMail takes is the password; the URI's own password is wrong, so only the
        // token from Globals' provider (stored by App.setTokenForAccount) can log in.
        App.setTokenForAccount(context, EMAIL, PASSWORD, null, 3600, App.TYPE_GMAIL);
        List<String> log = new ArrayList<>();
        Logger angus = Logger.getLogger("org.eclipse.angus.mail");
        // Collects each record that the mail library's logger publishes, formatted with its
        // parameters, so the test can see which login mechanism ran.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Setting the level to ALL lets records of every level reach the handler.
        angus.setLevel(Level.ALL);
        angus.addHandler(handler);
        try {
            for (String scheme : new String[]{"imap", "smtp"}) {
                // true asks for XOAUTH2; the URI's password is wrong, so only the stored token can
                // succeed.
                check(scheme + "://127.0.0.1:" + port(scheme), "not-the-token", true);
            }
        } finally {
            // Restoring in finally stops the handler and level from leaking into later tests even
            // when a login throws; a null level makes the logger inherit from its parent again.
            angus.removeHandler(handler);
            angus.setLevel(null);
        }
        // Angus' own log of each login: the mechanism that ran and its result.
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.matches("AUTHENTICATE XOAUTH2 command result: \\w+ OK .*")));
        assertTrue(log.toString(), log.contains("AUTH XOAUTH2 succeeded"));
    }

    @Test
    public void sslServerIsTrustedThroughTheTrustStore() throws Exception {
        for (String scheme : new String[]{"imap", "pop3", "smtp"}) {
            // +ssl+ means TLS from the first byte and pairs with the s-suffixed port, for example
            // "imap" + "s" gives the imaps port.
            check(scheme + "+ssl+://127.0.0.1:" + port(scheme + "s"), PASSWORD, false);
        }
    }

    @Test
    public void starttlsRequiredFailsAgainstServerWithoutIt() {
        // imap+tls+ requires STARTTLS on the plain IMAP port; the test expects this server not to
        // provide it, so the check fails as a MessagingException that the next line shows is not a
        // password refusal.
        MessagingException e = assertThrows(MessagingException.class,
                () -> check("imap+tls+://127.0.0.1:" + port("imap"), PASSWORD, false));
        assertFalse(e instanceof AuthenticationFailedException);
    }

    @Test
    public void urisRoundTrip() throws Exception {
        // The three rows differ in type, security and auth type, and all of them carry
        // ODD_PASSWORD.
        ServerSettings[] all = {
                new ServerSettings(ServerSettings.Type.IMAP, "imap.example.com", 993, ConnectionSecurity.SSL_TLS_REQUIRED, AuthType.XOAUTH2, EMAIL, ODD_PASSWORD, null),
                new ServerSettings(ServerSettings.Type.POP3, "pop.example.com", 110, ConnectionSecurity.STARTTLS_REQUIRED, AuthType.PLAIN, "user", ODD_PASSWORD, null),
                new ServerSettings(ServerSettings.Type.SMTP, "smtp.example.com", 25, ConnectionSecurity.NONE, AuthType.PLAIN, EMAIL, ODD_PASSWORD, null)};
        for (ServerSettings s : all) {
            // SMTP settings are written as a transport URI and the others as store URIs; fromUri
            // reads either kind back.
            String uri = s.type == ServerSettings.Type.SMTP ? Transport.createTransportUri(s) : RemoteStore.createStoreUri(s);
            // The URI is the assertion message, so a failing row shows the string that did not
            // parse back.
            assertEquals(uri, text(s), text(ServerSettings.fromUri(uri)));
        }
        // What an account keeps from a provider template, here one without a port.
        Account account = Preferences.getPreferences(context).newAccount();
        account.setEmail(EMAIL);
        Provider provider = new Provider();
        // The template has no port, and the expected result below shows 993 filled in for
        // imap+ssl+.
        provider.incomingUriTemplate = new URI("imap+ssl+://imap.gmail.com");
        provider.incomingUsernameTemplate = "$email";
        provider.outgoingUriTemplate = new URI("smtp+tls+://smtp.gmail.com:587");
        provider.outgoingUsernameTemplate = "$user";
        // true on the incoming call gives XOAUTH2 and false on the outgoing one gives PLAIN, as
        // the expected strings show.
        GuessProvider2.changeProviderIncomingSetting(provider, account, ODD_PASSWORD, true);
        GuessProvider2.changeProviderOutgoingSetting(provider, account, ODD_PASSWORD, false);
        assertEquals("IMAP imap.gmail.com 993 SSL_TLS_REQUIRED XOAUTH2 " + EMAIL + " " + ODD_PASSWORD,
                text(ServerSettings.fromUri(account.getStoreUri())));
        assertEquals("SMTP smtp.gmail.com 587 STARTTLS_REQUIRED PLAIN user " + ODD_PASSWORD,
                text(ServerSettings.fromUri(account.getTransportUri())));
    }

    private static String text(ServerSettings s) {
        return s.type + " " + s.host + " " + s.port + " " + s.connectionSecurity + " " + s.authenticationType + " " + s.username + " " + s.password;
    }

    /**
     * Any other name falls through to SMTPS, so the default case serves "smtps" and every unknown
     * name alike.
     */
    private int port(String protocol) {
        switch (protocol) {
            case "imap": return greenMail.getImap().getPort();
            case "imaps": return greenMail.getImaps().getPort();
            case "pop3": return greenMail.getPop3().getPort();
            case "pop3s": return greenMail.getPop3s().getPort();
            case "smtp": return greenMail.getSmtp().getPort();
            default: return greenMail.getSmtps().getPort();
        }
    }

    /** Checks a server from a provider template the way GuessProvider2 does. */
    private void check(String template, String password, boolean xoauth2) throws Exception {
        GuessProvider2 guess = new GuessProvider2(EMAIL);
        Provider provider = new Provider();
        // Templates starting with smtp are treated as outgoing, and every other scheme as
        // incoming.
        if (template.startsWith("smtp")) {
            provider.outgoingUriTemplate = new URI(template);
            provider.outgoingUsernameTemplate = "$email";
            String uri = GuessProvider2.getProviderOutgoingTransportUri(provider, EMAIL, password, xoauth2);
            // StoreConfigBasic is an inner class, so it is created through the guess instance; the
            // incoming URI is null because only the transport is checked.
            Transport transport = GuessProvider2.getInstance(context, guess.new StoreConfigBasic(null, uri, EMAIL), Globals.getOAuth2TokenProvider());
            try {
                // Login failures surface from open, and close in finally still runs when open
                // throws.
                transport.open();
            } finally {
                transport.close();
            }
        } else {
            provider.incomingUriTemplate = new URI(template);
            provider.incomingUsernameTemplate = "$email";
            String uri = GuessProvider2.getIncomingStoreUri(provider, EMAIL, password, xoauth2);
            // Unlike the SMTP branch, this check does the connecting itself; any failure
            // propagates to the caller.
            guess.checkIncomingSettings(context, guess.new StoreConfigBasic(uri, null, EMAIL), Globals.getOAuth2TokenProvider());
        }
    }
}
