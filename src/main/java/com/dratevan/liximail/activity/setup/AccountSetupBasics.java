/*
 * The first setup screen. It checks the address and, unless the OAuth2 dialog takes over, the
 * password. Next then tries a provider from Providers (answered at once or later through
 * onPostExecute), the OAuth2 account type, or a guess by GuessProvider2. Any path that finds a
 * Provider stores it with setmProvider before finishAutoSetup, which builds, saves and opens the
 * account. The address and password from onNext stay in fields for the later callbacks.
 * findProviderForDomain reads the bundled provider XML.
 */
package com.dratevan.liximail.activity.setup;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import drabevio.App;
import drabevio.StatusBar;
import drabevio.oauth.OauthUtils;
import drabevio.utils.EmailUtils;
import drabevio.utils.GuessProvider2;
import drabevio.utils.Providers;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.Preferences;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.MessageList;

import java.net.URI;

/**
 * First setup screen: e-mail and password. Next looks the provider up (bundled lists, then
 * Thunderbird's online autoconfig) and, failing that, guesses the servers; OAuth addresses go
 * through the provider's sign-in dialog instead. Manual setup saves the bare account.
 */
public class AccountSetupBasics extends Activity implements Providers.ProviderCaller {

    /**
     * Server settings of a mail provider. The URI templates carry scheme, host and port (for
     * example "imap+ssl+://imap.gmail.com:993"); the username templates use $email, $user and
     * $domain.
     */
    public static class Provider {
        /**
         * Filled from the attributes of a matching provider element; the templates come from its
         * incoming and outgoing child elements.
         */
        public String id;
        public String label;
        public String domain;
        public String note;
        public URI incomingUriTemplate;
        public String incomingUsernameTemplate;
        public URI outgoingUriTemplate;
        public String outgoingUsernameTemplate;

        @Override
        public String toString() {
            return Providers.toString(this);
        }

        public String toStringIncoming() {
            return Providers.toStringIncoming(this);
        }

        public String toStringOutgoing() {
            return Providers.toStringOutgoing(this);
        }
    }

    /**
     * Shows messages of the server guessing as toasts; showMessage may be called from any thread.
     */
    public class GuessHandler extends Handler {
        public GuessHandler() {
            // Bound to the main looper, so a toast posted by showMessage from a worker thread runs
            // on the UI thread.
            super(Looper.getMainLooper());
        }

        public void showMessage(final String message) {
            post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AccountSetupBasics.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public final GuessHandler guessHandler = new GuessHandler();

    protected EditText mEmailView;
    protected EditText mPasswordView;
    private View mProgressView;
    private TextView mProgressText;

    /**
     * Read by finishAutoSetup, so it must be set through setmProvider before that call on every
     * path.
     */
    protected Provider mProvider;
    /**
     * Copied in onNext so that onPostExecute, which Providers calls after its lookup, guesses with
     * the same address and password.
     */
    private String mEmail;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_basics);

        // The custom bar hides the built-in title, so the activity title is copied into it, and
        // the arrow acts as the back key.
        View actionBarView = initializeActionBar(this, getActionBar());
        ((TextView) actionBarView.findViewById(R.id.textViewNewAccount)).setText(getTitle());
        actionBarView.findViewById(R.id.overflow_menu_bar).setVisibility(View.INVISIBLE);
        actionBarView.findViewById(R.id.arrow_action_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        StatusBar.changeColor(this, null, null, null);

        mEmailView = (EditText) findViewById(R.id.account_email);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mProgressView = findViewById(R.id.account_setup_progress);
        mProgressText = (TextView) findViewById(R.id.account_setup_progress_text);

        findViewById(R.id.account_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
        findViewById(R.id.account_manual_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual setup needs only a valid address; no password is checked.
                if (EmailUtils.isValid(getEmail())) {
                    onManualSetup();
                } else {
                    mEmailView.setError(getString(R.string.account_setup_basics_email_error));
                }
            }
        });
    }

    /**
     * Puts R.layout.action_bar_custom (back arrow, title, overflow) into the bar as its only
     * content and returns that view.
     */
    public static View initializeActionBar(Activity act, ActionBar bar) {
        // Inflated with no parent, because setCustomView attaches it to the bar with full-size
        // layout params.
        View view = act.getLayoutInflater().inflate(R.layout.action_bar_custom, null);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private String getEmail() {
        // Trimmed, so surrounding spaces neither fail validation nor end up in the saved address.
        return mEmailView.getText().toString().trim();
    }

    protected void onNext() {
        String email = getEmail();
        if (!EmailUtils.isValid(email)) {
            mEmailView.setError(getString(R.string.account_setup_basics_email_error));
            return;
        }
        // The OAuth2 path is used only when basic-only login is off, the address counts as OAuth,
        // and the dialog was actually shown (true). Its result then arrives later through
        // onOauthSucess. If the dialog returns false, the password path below runs instead.
        if (!App.isOnlyLoginBasic
                && (OauthUtils.isOauthAccount(email) || OauthUtils.isOauth2Typed(this, email))
                && OauthUtils.displayDialogOauth2(this, email, new OauthUtils.ActivitySucessCallBack() {
            @Override
            public void sucess(String emailAdress) {
                onOauthSucess(emailAdress);
            }
        })) {
            return;
        }

        String password = mPasswordView.getText().toString();
        // Checked only after the OAuth2 branch, so an OAuth2 address never needs a typed password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.account_setup_basics_password_error));
            return;
        }
        mEmail = email;
        mPassword = password;
        String domain = email.split("@")[1];
        // With no local provider the remote lookup goes on and answers in onPostExecute.
        Provider provider = Providers.findBestProvider(this, this, domain, true);
        // A null result means the remote lookup is still running, and onPostExecute continues the
        // setup.
        if (provider != null) {
            setmProvider(provider);
            finishAutoSetup(email);
        }
    }

    /**
     * The address signed in with OAuth2 and its token is stored: set it up with XOAUTH2 from the
     * provider of its account type, else by guessing the servers.
     */
    protected void onOauthSucess(String email) {
        // The account type is read from the stored token preference for this address. With no
        // provider for it, the guess runs with the OAuth2 flag true and an empty password.
        Provider provider = OauthUtils.getProvider(this, App.getAccountType(App.getPrefToken(this), email));
        if (provider != null) {
            setmProvider(provider);
            finishAutoSetup(email);
        } else {
            new GuessProvider2(email).guess(this, email, true, "");
        }
    }

    @Override
    public void onPreExecute() {
        // Called by Providers before its remote lookup starts.
        showProgress(true);
    }

    @Override
    public void onPostExecute(Provider prov) {
        // Null means no provider was found, so the servers are guessed with the address and
        // password remembered by onNext and the OAuth2 flag false.
        if (prov != null) {
            setmProvider(prov);
            finishAutoSetup(mEmail);
        } else {
            new GuessProvider2(mEmail).guess(this, mEmail, false, mPassword);
        }
    }

    public void showProgress(boolean show) {
        showProgress(show, null);
    }

    public void showProgress(boolean show, String message) {
        // GONE collapses the progress area in the layout; a null message clears the old text.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressText.setText(message);
    }

    public void setmProvider(Provider provider) {
        mProvider = provider;
    }

    /**
     * Saves the account with the store and transport URIs of mProvider (XOAUTH2 for an address
     * with a stored OAuth type, else the typed password) and opens the main screen.
     */
    public void finishAutoSetup(String email) {
        // XOAUTH2 is chosen from the address's stored OAuth2 type, not from the path that led
        // here. In that case the password is empty.
        boolean usingXOAuth2 = OauthUtils.isOauth2Typed(this, email);
        String password = usingXOAuth2 ? "" : mPasswordView.getText().toString();

        Preferences preferences = Preferences.getPreferences(this);
        Account account = preferences.newAccount();
        account.setEmail(email);
        account.setDescription(email);
        // These write the store and transport URIs into the account, built from the mProvider
        // templates, before save() stores them.
        GuessProvider2.changeProviderIncomingSetting(mProvider, account, password, usingXOAuth2);
        GuessProvider2.changeProviderOutgoingSetting(mProvider, account, password, usingXOAuth2);
        // After saving, getAccounts() lists this account, so SplashActivity opens the main screen
        // next time.
        account.save(preferences);

        // CLEAR_TOP brings back an open MessageList and drops anything above it; finish() closes
        // this screen.
        startActivity(new Intent(this, MessageList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    public void onManualSetup() {
        openManualSetup(getEmail());
    }

    /**
     * Saves an account holding only the address and opens the account type choice.
     */
    protected void openManualSetup(String email) {
        Preferences preferences = Preferences.getPreferences(this);
        Account account = preferences.newAccount();
        account.setEmail(email);
        account.setDescription(email);
        // The account is saved with no store or transport URI, yet getAccounts() already lists it.
        account.save(preferences);

        // This screen is not finished, so back returns to it.
        startActivity(new Intent(this, AccountSetupAccountType.class));
    }

    public static Provider findProviderForDomain(Context context, String domain) {
        // Exact domain match only; subdomains do not match.
        return findProviderForDomain(context, domain, false);
    }

    /**
     * Looks the domain up in res/xml/providers.xml, ignoring case. With matchSubdomains a
     * subdomain (eu.example.com) also matches its provider's domain (example.com). Null when
     * no provider matches or the file cannot be read.
     */
    public static Provider findProviderForDomain(Context context, String domain, boolean matchSubdomains) {
        // The parse keeps one candidate: a matching provider element starts it, and its incoming
        // and outgoing children fill it only while it is set. It is returned at its closing tag,
        // so the first match in file order wins, and children of non-matching providers are
        // skipped.
        XmlResourceParser xml = context.getResources().getXml(R.xml.providers);
        try {
            Provider provider = null;
            int xmlEventType;
            while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (xmlEventType == XmlResourceParser.START_TAG && "provider".equals(xml.getName())
                        && matchesDomain(domain, xml.getAttributeValue(null, "domain"), matchSubdomains)) {
                    provider = new Provider();
                    provider.id = xml.getAttributeValue(null, "id");
                    provider.label = xml.getAttributeValue(null, "label");
                    provider.domain = xml.getAttributeValue(null, "domain");
                    provider.note = xml.getAttributeValue(null, "note");
                } else if (xmlEventType == XmlResourceParser.START_TAG && "incoming".equals(xml.getName())
                        && provider != null) {
                    // A malformed uri attribute throws here; the catch below then makes the method
                    // return null.
                    provider.incomingUriTemplate = new URI(xml.getAttributeValue(null, "uri"));
                    provider.incomingUsernameTemplate = xml.getAttributeValue(null, "username");
                } else if (xmlEventType == XmlResourceParser.START_TAG && "outgoing".equals(xml.getName())
                        && provider != null) {
                    provider.outgoingUriTemplate = new URI(xml.getAttributeValue(null, "uri"));
                    provider.outgoingUsernameTemplate = xml.getAttributeValue(null, "username");
                } else if (xmlEventType == XmlResourceParser.END_TAG && "provider".equals(xml.getName())
                        && provider != null) {
                    return provider;
                }
            }
        } catch (Exception e) {
            // Any read or parse failure is logged with the current stack frame, and null is
            // returned, never a partly filled provider.
            Log.e("DrabeVio", "okAG Error while trying to load provider settings. " + e.getMessage()
                    + " " + new Exception().getStackTrace()[0].toString());
        } finally {
            // Runs on every exit, including the return from inside the loop, so the parser is
            // always closed.
            xml.close();
        }
        return null;
    }

    private static boolean matchesDomain(String domain, String providerDomain, boolean matchSubdomains) {
        // Example: "EU.Example.com" against "example.com" with matchSubdomains true matches
        // through endsWith(".example.com"). "badexample.com" does not, thanks to the dot. A
        // missing domain attribute (null) never matches.
        return domain.equalsIgnoreCase(providerDomain) || (matchSubdomains && providerDomain != null
                && domain.toLowerCase().endsWith("." + providerDomain.toLowerCase()));
    }
}
