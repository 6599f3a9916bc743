package drabevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.Preferences;
import com.dratevan.liximail.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import drabevio.activity.ActivityLoginScreen;
import signin.SignInServer;

/**
 * Shared by the tests of the jobs that reach outside servers: the sign-in stand-in
 * (stubs/signin, 127.0.0.1:443) runs for each class, GreenMail's SSL IMAP (993) and SMTP (465)
 * on 127.0.0.1 when a test asks, keyed with the stand-ins' keystore (target/stubs.p12).
 */
public abstract class StandInBase {
    protected GreenMail mail;

    @BeforeClass
    public static void startSignIn() throws Exception {
        SignInServer.start();
    }

    @AfterClass
    public static void stopSignIn() {
        SignInServer.stop();
    }

    @After
    public void stopMail() {
        if (mail != null) {
            mail.stop();
        }
    }

    /** Users as address, password pairs; each logs in with its address. */
    protected void startMail(String... users) {
        System.setProperty("greenmail.tls.keystore.file", System.getProperty("javax.net.ssl.trustStore"));
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        System.setProperty("greenmail.tls.key.password", "changeit");
        mail = new GreenMail(new ServerSetup[]{new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)});
        mail.start();
        for (int i = 0; i < users.length; i += 2) {
            mail.setUser(users[i], users[i], users[i + 1]);
        }
    }

    /** The login screen with the address and password typed and Next pressed. */
    protected static ActivityLoginScreen next(String email, String password) {
        ActivityLoginScreen act = Robolectric.setupActivity(ActivityLoginScreen.class);
        ((EditText) act.findViewById(R.id.account_email)).setText(email);
        ((EditText) act.findViewById(R.id.account_password)).setText(password);
        act.findViewById(R.id.account_next).performClick();
        return act;
    }

    /** Runs the paused main looper (Volley and AsyncTask deliver there) until done, for at most a minute. */
    protected static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the screen started, waiting for it. */
    protected static Intent started(Activity act) {
        Intent[] intent = new Intent[1];
        idleUntil(() -> (intent[0] = shadowOf(act).getNextStartedActivity()) != null);
        return intent[0];
    }

    protected static List<Account> accounts() {
        return Preferences.getPreferences(RuntimeEnvironment.getApplication()).getAccounts();
    }
}
