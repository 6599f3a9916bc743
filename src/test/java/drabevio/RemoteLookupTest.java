/*
 * The first test types an address on a domain that no bundled list knows and checks that the saved
 * account got its IMAP and SMTP servers from the autoconfig answer, with the typed password on the
 * incoming side. The second test downloads the remote provider list, which is saved to a public
 * file, and then queries the autoconfig base URL on a background thread, looking for the link it
 * logs.
 */
package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.activity.MessageList;
import com.dratevan.liximail.mail.ServerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;

import drabevio.activity.ActivityLoginScreen;
import drabevio.utils.FilesUtils;
import drabevio.utils.Providers;

/**
 * A domain missing from the bundled provider lists, found through Thunderbird's online
 * autoconfig (the sign-in stand-in serves stubs/autoconfig/example-mail.org.xml).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteLookupTest extends StandInBase {

    @Test
    public void unlistedDomainIsSetUpFromAutoconfig() throws Exception {
        // A password is typed, so Next follows the password login rather than an OAuth dialog.
        ActivityLoginScreen act = next("me@example-mail.org", "secret");

        assertEquals(MessageList.class.getName(), started(act).getComponent().getClassName());
        Account account = accounts().get(0);
        ServerSettings in = ServerSettings.fromUri(account.getStoreUri());
        ServerSettings out = ServerSettings.fromUri(account.getTransportUri());
        // Comparing one joined string shows every field at once on failure; the user name is the
        // full address.
        assertEquals("IMAP imap.example-mail.org 993 SSL_TLS_REQUIRED me@example-mail.org secret",
                in.type + " " + in.host + " " + in.port + " " + in.connectionSecurity + " " + in.username + " " + in.password);
        // The outgoing password is not compared, only the server fields and the user name.
        assertEquals("SMTP smtp.example-mail.org 465 SSL_TLS_REQUIRED me@example-mail.org",
                out.type + " " + out.host + " " + out.port + " " + out.connectionSecurity + " " + out.username);
    }

    @Test
    public void remoteListIsSavedAndItsLinksAreFound() throws Exception {
        Activity act = Robolectric.setupActivity(Activity.class);
        Providers.getProvidersRemote(act);
        // The download is asynchronous; the test takes the alert dialog's appearance as the sign
        // that it has finished.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The downloaded list is written as providers_thund.xml in public storage, and it must
        // hold the entry for the test domain.
        assertTrue(Files.readString(FilesUtils.getPublicFile("providers_thund", "xml").toPath())
                .contains("<emailProvider id=\"example-mail.org\">"));

        // queryProvider blocks on Volley, whose answer comes through the main looper
        Thread query = new Thread(() -> Providers.queryProvider("https://autoconfig.thunderbird.net/v1.1/", act));
        // An exception thrown in this thread would only end it without failing the test, so the
        // logged link below is the real check.
        query.start();
        idleUntil(() -> !query.isAlive());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("Found link: example-mail.org")));
    }
}
