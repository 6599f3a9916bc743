/*
 * Each sign-in test types an address with no password, hands the provider's callback URL to the
 * WebView of the dialog on top, and then checks three things: that the main screen starts, that
 * the access token is stored under the address plus KEY_TOKEN, and that both server URIs of the
 * saved account use XOAUTH2. The refresh tests run their blocking calls on a background thread
 * while idleUntil keeps driving the main looper, because Volley delivers its answers there.
 */
package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.NetworkDispatcher;
import com.dratevan.liximail.Account;
import com.dratevan.liximail.Globals;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.MessageList;
import com.dratevan.liximail.mail.AuthType;
import com.dratevan.liximail.mail.ConnectionSecurity;
import com.dratevan.liximail.mail.ServerSettings;
import com.dratevan.liximail.mail.Transport;
import com.dratevan.liximail.mail.ssl.DefaultTrustedSocketFactory;
import com.dratevan.liximail.mail.store.RemoteStore;
import com.dratevan.liximail.mail.store.imap.ImapStore;
import com.dratevan.liximail.mail.transport.SmtpTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.FutureTask;

import drabevio.activity.ActivityLoginScreen;
import drabevio.utils.GuessProvider2;

/**
 * OAuth2 sign-in through the providers' dialogs, the sign-in stand-in answering their token and
 * profile requests, and the refresh of an expired token for an XOAUTH2 login.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OauthSignInTest extends StandInBase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void microsoftSignInSavesTheAccount() throws Exception {
        // In the code flow the callback carries code-<address>, and signIn expects the stored
        // token to be at-<address>, so the token endpoint must turn one into the other.
        signIn("me@outlook.com", context.getString(R.string.oauth_microsoft_callback_uri) + "?code=code-me@outlook.com",
                "outlook.office365.com");
    }

    @Test
    public void yandexImplicitSignInSavesTheAccount() throws Exception {
        // In the implicit flow the token comes in the fragment after '#' with no code exchange,
        // and it must be stored exactly as sent.
        signIn("me@yandex.com", context.getString(R.string.oauth_yandex_callback_uri)
                + "/#access_token=at-me@yandex.com&token_type=bearer&expires_in=3600", "imap.yandex.com");
    }

    @Test
    public void gmailSignInSavesTheAccount() throws Exception {
        signIn("me@gmail.com", context.getString(R.string.oauth_gmail_callback_uri) + "?code=code-me@gmail.com",
                "imap.gmail.com");
    }

    private void signIn(String email, String redirect, String imapHost) throws Exception {
        // The password is left empty, and the redirect below goes to the latest dialog, so for
        // these addresses Next must open the sign-in dialog.
        ActivityLoginScreen act = next(email, "");
        redirect(redirect);

        // started idles the looper until the screen starts its next activity, so the whole
        // exchange is over before the token and the account are read.
        assertEquals(MessageList.class.getName(), started(act).getComponent().getClassName());
        assertEquals("at-" + email, App.getPrefToken(act).getString(email + App.KEY_TOKEN, null));
        assertTrue(App.isOauthAuthorized(act, email));
        // Robolectric gives each test a fresh application and fresh preferences, so index 0 is the
        // account this test just saved.
        Account account = accounts().get(0);
        assertEquals(email, account.getEmail());
        // The host shows which provider's servers were picked from the address alone.
        ServerSettings in = ServerSettings.fromUri(account.getStoreUri());
        assertEquals(imapHost, in.host);
        assertEquals(AuthType.XOAUTH2, in.authenticationType);
        assertEquals(AuthType.XOAUTH2, ServerSettings.fromUri(account.getTransportUri()).authenticationType);
    }

    @Test
    public void expiredTokensAreRefreshedForXoauth2Logins() throws Exception {
        String gmail = "me@gmail.com";
        String outlook = "me@outlook.com";
        // Each GreenMail user's password is at-<address>, the token the refreshed login must
        // present.
        startMail(gmail, "at-" + gmail, outlook, "at-" + outlook);
        // The negative value leaves at-old already expired, so getToken cannot return it and must
        // refresh from rt-<address>; at-old would not match GreenMail's password.
        App.setTokenForAccount(context, gmail, "at-old", "rt-" + gmail, -600, App.TYPE_GMAIL);
        App.setTokenForAccount(context, outlook, "at-old", "rt-" + outlook, -600, App.TYPE_MICROSOFT);

        // The refresh waits for Volley's answer, which comes through the main looper.
        FutureTask<Void> check = new FutureTask<>(() -> {
            // Both connections take their token from the provider set in Globals, so they follow
            // the app's own refresh path rather than using a token handed over here.
            new ImapStore(config(gmail, RemoteStore.createStoreUri(server(ServerSettings.Type.IMAP, "imap.gmail.com", 993, gmail)), null),
                    new DefaultTrustedSocketFactory(context), null, Globals.getOAuth2TokenProvider()).checkImapConnection();
            // The store URI is null because only the SMTP side of this config is used.
            Transport smtp = new SmtpTransport(config(outlook, null, Transport.createTransportUri(server(ServerSettings.Type.SMTP, "localhost", 465, outlook))),
                    new DefaultTrustedSocketFactory(context), Globals.getOAuth2TokenProvider());
            // open logs in with XOAUTH2 and throws if the refreshed token is refused; close
            // follows because the connection is only needed for the login.
            smtp.open();
            smtp.close();
            return null;
        });
        // Running this on the test thread would block it, yet that thread has to keep idling the
        // looper for the answer to arrive.
        new Thread(check).start();
        idleUntil(check::isDone);
        // get rethrows any failure from the background logins wrapped in an ExecutionException, so
        // a refused login fails the test here.
        check.get();

        // The refresh replaced at-old with the token issued for this address.
        assertEquals("at-" + gmail, App.getPrefToken(context).getString(gmail + App.KEY_TOKEN, null));
        assertTrue(App.isOauthAuthorized(context, outlook));
        // Both went through the app's one Volley queue (four dispatcher threads), not a queue of their own each.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 4);
    }

    @Test
    public void yandexRefreshAndYahooAddressLookupReachTheirEndpoints() throws Exception {
        // refreshAccessToken blocks until it returns the new token, so it also runs off the main
        // thread while the looper is idled.
        FutureTask<String> refresh = new FutureTask<>(() -> YandexUtils.refreshAccessToken("rt-me@yandex.com", context, "me@yandex.com"));
        new Thread(refresh).start();
        idleUntil(refresh::isDone);
        assertEquals("at-me@yandex.com", refresh.get());

        // getUserEmail returns before the lookup finishes; the address only counts as authorised
        // once the answer has been handled, which the next line waits for.
        YahooUtils.getUserEmail(context, "at-me@yahoo.com", "rt-me@yahoo.com", 3600);
        idleUntil(() -> App.isOauthAuthorized(context, "me@yahoo.com"));
    }

    private static ServerSettings server(ServerSettings.Type type, String host, int port, String email) {
        // The password is empty because XOAUTH2 logins take the token from the provider instead.
        return new ServerSettings(type, host, port, ConnectionSecurity.SSL_TLS_REQUIRED, AuthType.XOAUTH2, email, "", null);
    }

    private static GuessProvider2.StoreConfigBasic config(String email, String storeUri, String transportUri) {
        // StoreConfigBasic is an inner class, so it needs a GuessProvider2 instance; either URI
        // may be null when a test uses only the other side.
        return new GuessProvider2(email).new StoreConfigBasic(storeUri, transportUri, email);
    }

    @Test
    public void yahooAolAndMailRuDialogsSendTheCodeToTheirTokenEndpoints() {
        // The type is set before Next because yahoo.com is not taken as an OAuth address by its
        // domain alone.
        App.setAccountType(context, "me@yahoo.com", App.TYPE_YAHOO);
        ActivityLoginScreen act = next("me@yahoo.com", "");
        String yahooCallback = act.getString(R.string.oauth_yahoo_callback_uri);
        redirect(yahooCallback + "?code=code-me@yahoo.com");
        // The AOL dialog returns its code to the same callback URI as Yahoo's.
        AolUtils.displayDialogOauth2(act);
        redirect(yahooCallback + "?code=code-me@aol.com");
        MailRuUtils.displayDialogOauth2(act);
        // The state value is the dialog's current nonce, URI-encoded as a query value.
        redirect(act.getString(R.string.oauth_mailru_callback_uri) + "?code=code-me@mail.ru&state="
                + Uri.encode(MailRuUtils.serverUpdatedNonceString));

        // Each logs the token endpoint's answer (only a known code gets one) from its own listener.
        idleUntil(() -> answered("YahooUtils") && answered("AolUtils") && answered("MailRuUtils"));
    }

    private static boolean answered(String utils) {
        // "$" after the class name matches only a nested or anonymous class inside that Utils
        // class, so each provider's own listener is told apart.
        return ShadowLog.getLogsForTag("DrabeVio").stream()
                .anyMatch(log -> log.msg.contains("REsponse received") && log.msg.contains("drabevio." + utils + "$"));
    }

    /** Gives the redirect to the WebView of the dialog on top, as its page would. */
    private static void redirect(String url) {
        // getLatestDialog is the dialog shown most recently, so each redirect goes to the dialog
        // opened just before it.
        WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // true means the client handled the callback itself; if it does not, the URL becomes the
        // failure message.
        assertTrue(url, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null when there is
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }
}
