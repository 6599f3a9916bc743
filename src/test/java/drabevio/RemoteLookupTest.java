package drabevio;

import static org.junit.Assert.assertEquals;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.activity.MessageList;
import com.dratevan.liximail.mail.ServerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import drabevio.activity.ActivityLoginScreen;

/**
 * A domain missing from the bundled provider lists, found through Thunderbird's online
 * autoconfig (the sign-in stand-in serves stubs/autoconfig/example-mail.org.xml).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteLookupTest extends StandInBase {

    @Test
    public void unlistedDomainIsSetUpFromAutoconfig() throws Exception {
        ActivityLoginScreen act = next("me@example-mail.org", "secret");

        assertEquals(MessageList.class.getName(), started(act).getComponent().getClassName());
        Account account = accounts().get(0);
        ServerSettings in = ServerSettings.fromUri(account.getStoreUri());
        ServerSettings out = ServerSettings.fromUri(account.getTransportUri());
        assertEquals("IMAP imap.example-mail.org 993 SSL_TLS_REQUIRED me@example-mail.org secret",
                in.type + " " + in.host + " " + in.port + " " + in.connectionSecurity + " " + in.username + " " + in.password);
        assertEquals("SMTP smtp.example-mail.org 465 SSL_TLS_REQUIRED me@example-mail.org",
                out.type + " " + out.host + " " + out.port + " " + out.connectionSecurity + " " + out.username);
    }
}
