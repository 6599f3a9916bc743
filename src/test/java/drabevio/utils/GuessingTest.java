/*
 * Drives sign-in for an address at guess-test.org and checks what gets saved. A right password
 * leads to a dialog whose left button opens the message list and stores one account with guessed
 * IMAP and SMTP servers. A wrong password shows an auth-failure toast and stores nothing, whether
 * it is entered through the login screen or passed straight to GuessProvider. Each test waits with
 * idleUntil for its dialog or toast before checking.
 */
package drabevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.MessageList;
import com.dratevan.liximail.mail.ServerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import drabevio.StandInBase;
import drabevio.activity.ActivityLoginScreen;

/**
 * Server guessing for a domain no provider list knows (guess-test.org, whose candidate names
 * stubs/hosts sends to GreenMail's SSL servers).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GuessingTest extends StandInBase {
    private static final String EMAIL = "me@guess-test.org";

    @Test
    public void guessedServersAreSavedByTheNextDialog() throws Exception {
        startMail(EMAIL, "secret");
        ActivityLoginScreen act = next(EMAIL, "secret");
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The account is checked only after this click, so this click is the step the test expects
        // to save the guessed servers.
        dialog.findViewById(R.id.buttonDialogLeft).performClick();

        assertEquals(MessageList.class.getName(), started(act).getComponent().getClassName());
        assertEquals(1, accounts().size());
        Account account = accounts().get(0);
        assertEquals(EMAIL, account.getEmail());
        // The host is checked only by its domain suffix, while every other field must match
        // exactly, for example "IMAP 993 SSL_TLS_REQUIRED PLAIN me@guess-test.org secret".
        assertServer("IMAP 993 SSL_TLS_REQUIRED PLAIN " + EMAIL + " secret", ServerSettings.fromUri(account.getStoreUri()));
        assertServer("SMTP 465 SSL_TLS_REQUIRED PLAIN " + EMAIL + " secret", ServerSettings.fromUri(account.getTransportUri()));
    }

    @Test
    public void refusedPasswordShowsAuthFailedAndSavesNothing() {
        startMail(EMAIL, "secret");
        ActivityLoginScreen act = next(EMAIL, "wrong");

        // Removes the literal "( %s)" from the format, so the expected text is a toast with no
        // detail filled in; if the resource lacks that exact substring, "%s" stays in and the wait
        // never matches.
        String message = act.getString(R.string.account_setup_failed_dlg_auth_message_fmt).replace("( %s)", "");
        idleUntil(() -> ShadowToast.showedToast(message));
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(accounts().isEmpty());
    }

    @Test
    public void olderGuessShowsAuthFailedForRefusedPassword() {
        startMail(EMAIL, "secret");
        ActivityLoginScreen act = Robolectric.setupActivity(ActivityLoginScreen.class);
        GuessProvider guess = new GuessProvider(EMAIL);
        guess.timePaused = 20; // its 156 candidates would take 70 s with the usual pause
        guess.guess(act, EMAIL, false, "wrong");

        // On this path the address fills the format's placeholder.
        String message = act.getString(R.string.account_setup_failed_dlg_auth_message_fmt, EMAIL);
        idleUntil(() -> ShadowToast.showedToast(message));
        assertTrue(accounts().isEmpty());
    }

    private static void assertServer(String expected, ServerSettings server) {
        // The host is the failure message, so a wrong guess shows which name was saved.
        assertTrue(server.host, server.host.endsWith(".guess-test.org"));
        assertEquals(expected, server.type + " " + server.port + " " + server.connectionSecurity + " "
                + server.authenticationType + " " + server.username + " " + server.password);
    }
}
