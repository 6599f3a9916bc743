/*
 * Drives the app's first screens under Robolectric. The splash activity routes to the login screen
 * when no account is stored, and to the message list once one exists. The login screen turns an
 * address and password into a saved account. Each test reaches the login screen through
 * loginScreen, which starts the splash and replays the intent the splash fired. signIn fills both
 * fields, presses next and drains the main looper, so posted work has run before the assertions
 * read stored accounts, started intents or preferences.
 */
package com.dratevan.liximail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.Preferences;
import com.dratevan.liximail.R;
import com.dratevan.liximail.mail.AuthType;
import com.dratevan.liximail.mail.ConnectionSecurity;
import com.dratevan.liximail.mail.ServerSettings;

import drabevio.App;
import drabevio.DrawerActivity;
import drabevio.activity.ActivityLoginScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    /**
     * Returns and removes the activity's next started intent, or null when it started none; a
     * second call sees the following one.
     */
    private static Intent next(Activity act) {
        return shadowOf(act).getNextStartedActivity();
    }

    private static ActivityLoginScreen loginScreen() {
        // The login screen is built from the splash's own intent rather than a bare one, so each
        // caller also checks that the splash leads there.
        Intent toLogin = next(Robolectric.setupActivity(SplashActivity.class));
        assertEquals(ActivityLoginScreen.class.getName(), toLogin.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityLoginScreen.class, toLogin).setup().get();
    }

    private static void signIn(ActivityLoginScreen login, String email, String password) {
        ((EditText) login.findViewById(R.id.account_email)).setText(email);
        ((EditText) login.findViewById(R.id.account_password)).setText(password);
        // Idling the main looper after the click lets work that the click posted run before the
        // caller asserts on accounts, intents or preferences.
        login.findViewById(R.id.account_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertServer(ServerSettings s, ServerSettings.Type type, String host, int port,
                                     ConnectionSecurity security) {
        // Compares every field as one string, so a failure shows all differences at once; the auth
        // type, user and password are fixed to what the bundled-provider test enters, so the
        // helper only fits that account.
        assertEquals(type + "://" + host + ":" + port + " " + security + " " + AuthType.PLAIN + " ann@gmx.com p@ss",
                s.type + "://" + s.host + ":" + s.port + " " + s.connectionSecurity + " " + s.authenticationType
                        + " " + s.username + " " + s.password);
    }

    @Test
    public void launcherOpensLoginWithoutAccountAndMessageListWithOne() {
        SplashActivity first = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(ActivityLoginScreen.class.getName(), next(first).getComponent().getClassName());
        // Routing to the login screen also finishes the splash.
        assertTrue(first.isFinishing());

        // Saving one account in the same application state makes a second splash route to the
        // message list instead.
        Preferences prefs = Preferences.getPreferences(first);
        Account account = prefs.newAccount();
        account.setEmail("ann@gmx.com");
        account.save(prefs);
        SplashActivity second = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(MessageList.class.getName(), next(second).getComponent().getClassName());
    }

    @Test
    public void passwordSignInOnBundledProviderSavesTheAccountAndOpensMessageList() throws Exception {
        ActivityLoginScreen login = loginScreen();
        signIn(login, "ann@gmx.com", "p@ss");

        List<Account> accounts = Preferences.getPreferences(login).getAccounts();
        assertEquals(1, accounts.size());
        Account account = accounts.get(0);
        assertEquals("ann@gmx.com", account.getEmail());
        // For this domain the expected setup is IMAP on port 993 with TLS from the start, and SMTP
        // on 587 upgraded through STARTTLS, both logging in with the full address.
        assertServer(ServerSettings.fromUri(account.getStoreUri()), ServerSettings.Type.IMAP,
                "imap.gmx.com", 993, ConnectionSecurity.SSL_TLS_REQUIRED);
        assertServer(ServerSettings.fromUri(account.getTransportUri()), ServerSettings.Type.SMTP,
                "mail.gmx.com", 587, ConnectionSecurity.STARTTLS_REQUIRED);

        Intent toMain = next(login);
        assertEquals(MessageList.class.getName(), toMain.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Builds the message list from the login screen's own intent, then idles so the drawer is
        // filled before its rows are counted.
        DrawerActivity main = Robolectric.buildActivity(MessageList.class, toMain).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, main.getDrawer().getDrawerItems().size()); // label, the account, separator, add row
    }

    @Test
    public void invalidAddressAndMissingPasswordAreRefused() {
        ActivityLoginScreen login = loginScreen();
        EditText email = login.findViewById(R.id.account_email);
        EditText password = login.findViewById(R.id.account_password);

        // An address without an at sign sets the email field's error, and the check stops there.
        signIn(login, "ann.gmx.com", "secret");
        assertEquals(login.getString(R.string.account_setup_basics_email_error), String.valueOf(email.getError()));

        // The error is cleared by hand so the assertNull below shows that the second, well-formed
        // address raised no email error of its own.
        email.setError(null);
        signIn(login, "ann@gmx.com", "");
        assertNull(email.getError());
        assertEquals(login.getString(R.string.account_setup_basics_password_error), String.valueOf(password.getError()));

        // Neither refused attempt stored an account or left the login screen.
        assertTrue(Preferences.getPreferences(login).getAccounts().isEmpty());
        assertNull(next(login));
    }

    @Test
    public void loginInterstitialLoadsOnStartAndShowsWhenTheSetupFinishes() {
        ActivityLoginScreen login = loginScreen();
        // The interstitial is already loaded when the screen starts, and no time of a shown
        // interstitial is stored yet.
        assertTrue(login.getInterstitial().isLoaded());
        assertFalse(App.getPref(login).contains("timeLastIntersitial"));

        signIn(login, "ann@gmx.com", "secret");
        assertFalse(login.getInterstitial().isLoaded()); // shown, so used up
        // After a successful setup the interstitial's show time is stored under that key as a
        // positive value.
        assertTrue(App.getPref(login).getLong("timeLastIntersitial", 0) > 0);
    }
}
