/*
 * Guesses mail server settings for an address by building candidate IMAP, POP3 and SMTP server
 * URIs from the address's domain and probing them in parallel. The constructor builds the two
 * candidate tables. guess runs an AsyncTask whose background step calls checkIncoming and, only if
 * an incoming server answered, then calls checkOutgoing. Each check starts one thread per
 * candidate and collects successes in a list locked on itself, while volatile flags and best-index
 * fields tell the launch loop and later threads when to stop. The best entries are picked with
 * providerGuessedComparator and merged into one Provider for the activity, and static helpers turn
 * a Provider template plus address and password into store and transport URIs for an Account.
 */
package drabevio.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import drabevio.AccountUtils;
import drabevio.Dialogs;
import drabevio.activity.ActivityLoginScreen;

import com.dratevan.liximail.Account;
import com.dratevan.liximail.Globals;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;
import com.dratevan.liximail.helper.UrlEncodingHelper;
import com.dratevan.liximail.mail.AuthType;
import com.dratevan.liximail.mail.AuthenticationFailedException;
import com.dratevan.liximail.mail.ConnectionSecurity;
import com.dratevan.liximail.mail.MessagingException;
import com.dratevan.liximail.mail.NetworkType;
import com.dratevan.liximail.mail.ServerSettings;
import com.dratevan.liximail.mail.Store;
import com.dratevan.liximail.mail.Transport;
import com.dratevan.liximail.mail.oauth.OAuth2TokenProvider;
import com.dratevan.liximail.mail.ssl.DefaultTrustedSocketFactory;
import com.dratevan.liximail.mail.store.RemoteStore;
import com.dratevan.liximail.mail.store.StoreConfig;
import com.dratevan.liximail.mail.store.imap.ImapStore;
import com.dratevan.liximail.mail.store.pop3.Pop3Store;
import com.dratevan.liximail.mail.store.webdav.WebDavHttpClient;
import com.dratevan.liximail.mail.store.webdav.WebDavStore;
import com.dratevan.liximail.mail.transport.SmtpTransport;
import com.dratevan.liximail.mail.transport.WebDavTransport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GuessProvider2 {


    /**
     * Order matters: the table builder loops over this array outermost, so all 40 IMAP candidates
     * come before the 64 POP3 ones and are probed first.
     */
    private static final String[] typesIncoming = new String[]{"imap", "pop3"};
    private static final String[] typesOutgoing = new String[]{"smtp"};
    /**
     * Each entry becomes "+ssl+" or "+tls+" in the scheme. The URI helpers map a scheme containing
     * "ssl" to SSL_TLS_REQUIRED and one containing "tls" to STARTTLS_REQUIRED.
     */
    private static final String[] sockets = new String[]{"ssl", "tls"};
    /**
     * The empty entry probes the bare domain, e.g. imap+ssl+://example.com:993. The same holds for
     * the SMTP and POP3 prefix arrays.
     */
    private static final String[] prefixDomainImap = new String[]{"mail.", "imap.", "", "imap-mail.", "imap.mail."};
    private static final String[] prefixDomainSmtp = new String[]{"mail.", "smtp.", "", "smtp-mail.", "smtp.mail.", "smtp.pop3.", "smtp.pop."};
    private static final String[] prefixDomainPop3 = new String[]{"mail.", "pop3.", "pop.", "", "pop-mail.", "pop.mail.", "pop3-mail.", "pop3.mail."};
    private static final String[] portPop3 = new String[]{"995", "110"};
    private static final String[] portImap = new String[]{"993", "143"};
    private static final String[] portSmtp = new String[]{"587", "465", "25"};
    /**
     * "$email" selects the full address as login and "$user" the part before '@'. The URI helpers
     * only test whether the template contains "email".
     */
    private static final String[] userNameMethod = new String[]{"$email", "$user"};

    public static final boolean IS_TESTING_GUESS_PROVIDER = true;

    public static final int SOCKET_CONNECT_TIMEOUT = 3000;
    /**
     * Built once in the constructor; the list index is the probe order. It holds null if building
     * a URI failed.
     */
    ArrayList<AccountSetupBasics.Provider> incomingTable;
    ArrayList<AccountSetupBasics.Provider> outgoingTable;

    /**
     * Set by a probing thread once an SSL candidate connects, and read by the launch loop, the
     * wait loop and threads not yet started. Nothing in this class sets them back to false, so on
     * a reused instance a second guess stops at once.
     */
    volatile boolean bestProvSucessIncoming;
    volatile boolean bestProvSucessOutgoing;


    public enum STATUS {
        AUTH_FAILED,
        SUCESS,
        NULL,
    }

    /**
     * The domain is the text after the first '@': "user@mail@host" gives "mail". An address with
     * no '@' throws ArrayIndexOutOfBoundsException here.
     */
    public GuessProvider2(String email) {
        incomingTable = getConfigurationTableIncoming(email.split("@")[1]);
        outgoingTable = getConfigurationTableOutgoing(email.split("@")[1]);
    }


    /**
     * Runs an AsyncTask, so it is called from the main thread. Progress and the follow-up calls
     * reach only ActivityLoginScreen and AccountSetupBasics; any other Activity still gets the
     * result dialog or toast. guess clears neither result list nor authenticationFailed, so they
     * carry over between calls on one instance.
     */
    public void guess(Activity act, String email, boolean usingXouath2, String pass) {
        new AsyncTask<Void, Integer, STATUS>() {
            // Written in doInBackground and read in onPostExecute and the click listener. It is
            // the incomingTable entry itself, so the outgoing fields copied into it change that
            // table entry too.
            public AccountSetupBasics.Provider prov;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();


                if (act instanceof ActivityLoginScreen) {
                    ((ActivityLoginScreen) act).showProgress(true, act.getString(R.string.account_setup_check_settings_check_incoming_msg));
                } else if (act instanceof AccountSetupBasics) {
                    ((AccountSetupBasics) act).showProgress(true, act.getString(R.string.account_setup_check_settings_check_incoming_msg));
                }

            }

            @Override
            protected STATUS doInBackground(Void... params) {
                try {
                    // Blocks this worker thread for the whole launch loop plus up to four seconds
                    // of waiting.
                    checkIncoming(act, email, usingXouath2, pass);
                    // An empty list means no incoming candidate connected within the wait in
                    // checkIncoming. The task then falls through to STATUS.NULL and manual setup,
                    // unless a server refused the login: checkIncoming then throws.
                    if (provIncomingGuessed.size() > 0) {
                        // Locked because probing threads still running may add to the list while
                        // it is sorted.
                        synchronized (provIncomingGuessed) {
                            // After sorting, index 0 is an imap+ssl+ entry if any such entry
                            // connected.
                            Collections.sort(provIncomingGuessed, providerGuessedComparator);
                            prov = provIncomingGuessed.get(0);
                        }
                        if (prov != null) {
                            // Outgoing probing starts only after an incoming candidate was picked,
                            // so a domain with no reachable incoming server never has its SMTP
                            // servers tried.
                            checkOutgoing(act, email, usingXouath2, pass);
                            if (provOutgoingGuessed.size() > 0) {
                                synchronized (provOutgoingGuessed) {
                                    Collections.sort(provOutgoingGuessed, providerGuessedComparator);
                                    // Only the outgoing URI and username template are taken from
                                    // the SMTP pick; the incoming fields stay from the incoming
                                    // pick.
                                    prov.outgoingUriTemplate = provOutgoingGuessed.get(0).outgoingUriTemplate;
                                    prov.outgoingUsernameTemplate = provOutgoingGuessed.get(0).outgoingUsernameTemplate;
                                }
                                return STATUS.SUCESS;
                            }
                        }
                    }
                } catch (AuthenticationFailedException e) {
                    e.printStackTrace();
                    Log.e("MailGuess", "okMG AUTH FAILED " + new Exception().getStackTrace()[0].toString());
                    // Reached only through checkIncoming: checkOutgoing catches every failure
                    // inside its threads and never throws.
                    return STATUS.AUTH_FAILED;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MailGuess", "okMG EXCEPTION " + new Exception().getStackTrace()[0].toString());
                    // Any other failure, such as a null candidate table, ends in manual setup.
                    return STATUS.NULL;
                }
                // Reached when no incoming candidate connected, or none of the outgoing ones did;
                // both cases send the user to manual setup.
                return STATUS.NULL;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }


            @Override
            protected void onPostExecute(STATUS result) {
                super.onPostExecute(result);
                // result is never null: each return in doInBackground gives a STATUS constant.
                if (result.equals(STATUS.SUCESS)) {
                    // The dialog shows the merged Provider's text. Pressing NEXT hands prov to the
                    // activity, which then finishes setup for this address.
                    Dialogs.show(act, prov.toString(), "NEXT", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (act instanceof ActivityLoginScreen) {
                                ((ActivityLoginScreen) act).showProgress(true);
                                ((ActivityLoginScreen) act).setmProvider(prov);
                                ((ActivityLoginScreen) act).finishAutoSetup(email);
                            } else if (act instanceof AccountSetupBasics) {
                                ((AccountSetupBasics) act).showProgress(true);
                                ((AccountSetupBasics) act).setmProvider(prov);
                                ((AccountSetupBasics) act).finishAutoSetup(email);
                            }
                        }
                    });
                } else if (result.equals(STATUS.AUTH_FAILED)) {
                    // The format string's "( %s)" placeholder is cut out so the message is shown
                    // without an argument.
                    String msg = act.getString(R.string.account_setup_failed_dlg_auth_message_fmt).replace("( %s)", "");
                    Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                    if (act instanceof ActivityLoginScreen) {
                        ((ActivityLoginScreen) act).showProgress(false);
                    } else if (act instanceof AccountSetupBasics) {
                        ((AccountSetupBasics) act).showProgress(false);
                    }

                } else {
                    // STATUS.NULL path: manual setup. Only ActivityLoginScreen is passed the
                    // address.
                    if (act instanceof ActivityLoginScreen) {
                        ((ActivityLoginScreen) act).showProgress(true);
                        ((ActivityLoginScreen) act).onManualSetup(email);
                    } else if (act instanceof AccountSetupBasics) {
                        ((AccountSetupBasics) act).showProgress(true);
                        ((AccountSetupBasics) act).onManualSetup();
                    }
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.execute();
    }

    /**
     * Filled in completion order by probing threads, each under this list's lock, so it is sorted
     * before the best entry is taken.
     */
    ArrayList<AccountSetupBasics.Provider> provIncomingGuessed = new ArrayList<>();

    /**
     * Ordering used to pick the best guess. IMAP sorts before POP3. Between two IMAP entries, the
     * one that uses SSL comes first; if both or neither do, they are equal. Between non-IMAP
     * entries, SSL comes first; if both or neither use it, the higher port comes first. For
     * example, smtp+tls+ on 587 sorts before 465, which sorts before 25. A port that cannot be
     * parsed makes the pair equal.
     */
    public final Comparator<AccountSetupBasics.Provider> providerGuessedComparator = new Comparator<AccountSetupBasics.Provider>() {

        @Override
        public int compare(AccountSetupBasics.Provider lhs, AccountSetupBasics.Provider rhs) {
            // Stays 0 for two IMAP entries with the same SSL status, and when a port cannot be
            // parsed.
            int ret = 0;
            String uriCompareLeft;
            // Falls back to the outgoing template when incomingUriTemplate is null, so this one
            // comparator serves both result lists.
            if (lhs.incomingUriTemplate != null) {
                uriCompareLeft = lhs.incomingUriTemplate.toString();
            } else {
                uriCompareLeft = lhs.outgoingUriTemplate.toString();
            }
            String uriCompareRight;
            if (rhs.incomingUriTemplate != null) {
                uriCompareRight = rhs.incomingUriTemplate.toString();
            } else {
                uriCompareRight = rhs.outgoingUriTemplate.toString();
            }

            // The scheme part before "://" carries the security marker, e.g. "imap+ssl+" gives
            // imap and SSL both true.
            boolean leftIsImap = uriCompareLeft.startsWith("imap");
            boolean leftIsSsl = uriCompareLeft.split("://")[0].contains("ssl");
            boolean rightIsImap = uriCompareRight.startsWith("imap");
            boolean rightIsSsl = uriCompareRight.split("://")[0].contains("ssl");
            if (leftIsImap || rightIsImap) {
                if (leftIsImap && rightIsImap) {
                    if (leftIsSsl && !rightIsSsl) {
                        return -1;
                    } else if (rightIsSsl && !leftIsSsl) {
                        return 1;
                    }
                } else {
                    if (leftIsImap) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            } else {
                if (leftIsSsl && !rightIsSsl) {
                    return -1;
                } else {
                    if (rightIsSsl && !leftIsSsl) {
                        return 1;
                    } else {
                        try {
                            // "smtp+tls+://smtp.example.com:587" gives "smtp.example.com:587"
                            // after "://", and then "587" after ':'.
                            int portLeft = Integer.parseInt(uriCompareLeft.split("://")[1].split(":")[1]);
                            int portRight = Integer.parseInt(uriCompareRight.split("://")[1].split(":")[1]);
                            if (portLeft > portRight) {
                                ret = -1;
                            } else if (portLeft < portRight) {
                                ret = 1;
                            } else {
                                ret = 0;
                            }
                        } catch (Exception e) {
                        }

                    }
                }
            }
            return ret;
        }
    };

    /**
     * Milliseconds the launch loops sleep before starting a thread whose index isTimeToPause
     * selects.
     */
    long timePaused = 250;

    /**
     * Returns true when i equals j*max/100 for some j from 1 to 100, using integer division.
     * With 84 candidates, j=1 gives 0 and j=2 gives 1, so nearly every index pauses. When there
     * are fewer than 100 candidates, several j values map to the same i.
     */
    boolean isTimeToPause(int i, int max) {
        for (int j = 1; j <= 100; j++) {
            if (i == j * max / 100) {
                return true;
            }
        }
        return false;
    }


    /**
     * Lowest candidate index that has connected so far. Starting it at the table size means none
     * has; threads read it to skip, and the launch loop reads it to stop.
     */
    volatile int bestGuessedIndexIncoming = 0;

    /**
     * Set when a candidate's server refused the login. checkIncoming throws it when no candidate
     * connected.
     */
    volatile AuthenticationFailedException authenticationFailed;

    /**
     * Starts one background thread per incoming candidate, in table order, so lower indexes are
     * tried first. Launching stops once an imap+ssl candidate succeeds or a candidate at or below
     * the next index has already succeeded. It then waits up to about 4 seconds for an imap+ssl
     * success and returns whether or not one came; if by then nothing has connected and a server
     * refused the login, it throws that AuthenticationFailedException. Threads still running keep
     * adding to provIncomingGuessed.
     */
    private void checkIncoming(Activity act, String email, boolean usingXouath2, String pass) throws AuthenticationFailedException {
        int i = 0;
        int max = getIncomingProviderSize();
        // Reset on every call, unlike the success flag and the result list.
        bestGuessedIndexIncoming = max;
        do {
            // With 104 incoming candidates, j*104/100 hits 99 distinct indexes below 104, so a
            // full run sleeps about 99 × 250 ms, roughly 25 seconds, before the wait loop.
            if (isTimeToPause(i, max)) {
                try {
                    Thread.sleep(timePaused);
                } catch (Exception e) {
                }
            }
            // The loop variable changes, so each thread gets its own final copy of the index.
            final int index = i;
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    final AccountSetupBasics.Provider prov = getIncomingProviderAtIndex(index);
                    // Checked before connecting: skips the probe when the search is over or a
                    // lower index already connected.
                    if (bestProvSucessIncoming || bestGuessedIndexIncoming <= index) {
                        return;
                    }
                    String storeUri = getIncomingStoreUri(prov, email, pass, usingXouath2);
                    try {

                        // A completed call means the server accepted the connection and login; any
                        // refusal arrives as an exception.
                        checkIncomingSettings(act, new StoreConfigBasic(storeUri, null, email), Globals.getOAuth2TokenProvider());

                        // Another thread found imap+ssl+ while this one was connecting; this
                        // result is dropped.
                        if (bestProvSucessIncoming) {
                            return;
                        }
                        synchronized (provIncomingGuessed) {
                            provIncomingGuessed.add(prov);
                            // Unlike the outgoing probe, a success at a higher index is still
                            // added to the list; it just does not lower the best index.
                            if (bestGuessedIndexIncoming > index) {
                                bestGuessedIndexIncoming = index;
                            }
                            String uriIncoming = "";
                            for (AccountSetupBasics.Provider obj : provIncomingGuessed) {
                                uriIncoming += "\n" + obj.toStringIncoming();
                            }
                            // Lists every incoming candidate found so far, not only the new one.
                            showMessage("incoming detected: " + uriIncoming, act);
                        }
                        // Only imap+ssl+ ends the search early; a tls or POP3 success lets the
                        // other probes continue.
                        if (prov.incomingUriTemplate.toString().startsWith("imap+ssl+://")) {
                            bestProvSucessIncoming = true;
                        }
                    } catch (AuthenticationFailedException e) {
                        // Each refusal overwrites the previous one, so the last to arrive is the
                        // one checkIncoming throws.
                        authenticationFailed = e;
                        Log.e("MailGuess", "okMG authentication failed " + e.getMessage() + " " + prov + " " + e.getStackTrace()[0].toString());
                    } catch (MessagingException e) {
                        Log.e("MailGuess", "okMG " + e.getMessage() + " could not create store for " + prov + " " + e.getStackTrace()[0].toString());
                    } catch (Exception e) {
                        Log.e("MailGuess", "okMG " + e.getClass().toString() + "  " + e.getMessage() + " store incoming NOT CONNECTED " + prov + " " + e.getStackTrace()[0].toString() + "  " + new Exception().getStackTrace()[0].toString());
                    }
                }
            }.start();
            i++;
        } while (i < getIncomingProviderSize() && !bestProvSucessIncoming && bestGuessedIndexIncoming > i);
        try {
            // i runs 1 to 4, so at most four one-second sleeps; the flag is checked before each
            // one.
            for (i = 1; i < 5 && !bestProvSucessIncoming; i++) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Log.e("MailGuess", "okMG  Interrupted exceotion" + new Exception().getStackTrace()[0].toString());
        }
        // Nothing connected and a server refused the login: the password is wrong.
        if (provIncomingGuessed.isEmpty() && authenticationFailed != null) {
            throw authenticationFailed;
        }
    }

    /**
     * Forwards progress text to the activity's guessHandler. A null Activity or any other type
     * drops the message.
     */
    public void showMessage(final String message, final Activity act) {
        if (act != null) {
            if (act instanceof AccountSetupBasics) {
                ((AccountSetupBasics) act).guessHandler.showMessage(message);
            } else if (act instanceof ActivityLoginScreen) {
                ((ActivityLoginScreen) act).guessHandler.showMessage(message);
            }
        }
    }

    /**
     * Outgoing counterpart of provIncomingGuessed, filled under its own lock.
     */
    ArrayList<AccountSetupBasics.Provider> provOutgoingGuessed = new ArrayList<>();
    volatile int bestGuessedIndexOutgoing;

    /**
     * Mirrors checkIncoming for the SMTP table, but records no login refusal and never throws. It
     * waits up to four seconds for an smtp+ssl success.
     */
    private void checkOutgoing(Activity act, String email, boolean usingXouath2, String pass) throws AuthenticationFailedException {
        showMessage("outgoing detection..", act);

        int i = 0;
        int max = getOutgoingProviderSize();
        bestGuessedIndexOutgoing = max;
        do {
            // With 84 candidates, j*84/100 hits every index from 0 to 83, so a full run sleeps 84
            // × 250 ms, 21 seconds.
            if (isTimeToPause(i, max)) {
                try {
                    Thread.sleep(timePaused);
                } catch (Exception e) {
                }
            }
            final int index = i;
            new Thread() {
                @Override
                public void run() {
                    super.run();

                    final AccountSetupBasics.Provider prov = getOutgoingProviderAtIndex(index);
                    // Only the success flag is checked before connecting; a lower index that
                    // already connected does not stop this probe until it finishes.
                    if (bestProvSucessOutgoing) {

                        return;
                    }
                    String outgoingTransportUri = getProviderOutgoingTransportUri(prov, email, pass, usingXouath2);
                    try {
                        // The transport URI's scheme decides the Transport; these candidates all
                        // start with "smtp", so an SmtpTransport is built.
                        final Transport transport = getInstance(act, new StoreConfigBasic(null, outgoingTransportUri, email), Globals.getOAuth2TokenProvider());
                        transport.close();
                        try {
                            // open makes the real connection and login; finally closes it even
                            // when open throws, and the exception then reaches the catch below.
                            transport.open();
                        } finally {
                            transport.close();
                        }


                        // A success is dropped if the search is over or a lower index already
                        // connected, so the list only grows with better-ranked indexes.
                        if (bestProvSucessOutgoing || bestGuessedIndexOutgoing <= index) {
                            return;
                        }

                        synchronized (provOutgoingGuessed) {
                            provOutgoingGuessed.add(prov);
                            if (bestGuessedIndexOutgoing > index) {
                                bestGuessedIndexOutgoing = index;
                            }
                            String uriOutgoing = "";
                            for (AccountSetupBasics.Provider obj : provOutgoingGuessed) {
                                uriOutgoing += "\n" + obj.toStringOutgoing();
                            }
                            showMessage("outgoing detected: " + uriOutgoing, act);
                        }
                        // Any smtp+ssl candidate ends the search; STARTTLS successes let it
                        // continue.
                        if (prov.outgoingUriTemplate.toString().startsWith("smtp+ssl")) {
                            bestProvSucessOutgoing = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("MailGuess", "okMG " + e.getMessage() + " transport outgoing NOT CONNECTED " + prov + " " + new Exception().getStackTrace()[0].toString());
                    }
                }
            }.start();
            i++;
        } while (i < getOutgoingProviderSize() && !bestProvSucessOutgoing && bestGuessedIndexOutgoing > i);
        try {
            // Same bounded wait as for incoming: at most four one-second sleeps.
            for (i = 1; i < 5 && !bestProvSucessOutgoing; i++) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Log.e("MailGuess", "okMG  Interrupted exceotion" + new Exception().getStackTrace()[0].toString());
        }
    }


    /**
     * Combines entry 0 of each table: imap+ssl+://mail.<domain>:993 and
     * smtp+ssl+://mail.<domain>:587, both logging in with the full address. It writes the outgoing
     * fields into the incoming table's own entry.
     */
    public AccountSetupBasics.Provider getDefaultProviderFromTables() {
        AccountSetupBasics.Provider prov = getIncomingProviderAtIndex(0);
        AccountSetupBasics.Provider provOutgoing = getOutgoingProviderAtIndex(0);
        prov.outgoingUriTemplate = provOutgoing.outgoingUriTemplate;
        prov.outgoingUsernameTemplate = provOutgoing.outgoingUsernameTemplate;
        return prov;
    }

    public AccountSetupBasics.Provider getIncomingProviderAtIndex(int i) {
        return incomingTable.get(i);
    }

    public int getIncomingProviderSize() {
        return incomingTable.size();
    }

    public int getOutgoingProviderSize() {
        return outgoingTable.size();
    }

    public AccountSetupBasics.Provider getOutgoingProviderAtIndex(int i) {
        return outgoingTable.get(i);
    }

    public static String getProviderOutgoingTransportUri(AccountSetupBasics.Provider mProvider, String email, String password, boolean usingXOAuth2) {
        final AuthType authType;
        if (usingXOAuth2) {
            authType = AuthType.XOAUTH2;
        } else {
            authType = AuthType.PLAIN;
        }
        final ConnectionSecurity securityType;
        String uriOut = mProvider.outgoingUriTemplate.toString();
        // "ssl" is tested before "tls"; a scheme with neither marker gets no transport security.
        String typeSecurity = uriOut.split("://")[0];
        if (typeSecurity.contains("ssl")) {
            securityType = ConnectionSecurity.SSL_TLS_REQUIRED;
        } else if (typeSecurity.contains("tls")) {
            securityType = ConnectionSecurity.STARTTLS_REQUIRED;
        } else {
            securityType = ConnectionSecurity.NONE;
        }
        String clientCertificateAlias = null;
        String username;
        if (mProvider.outgoingUsernameTemplate.contains("email")) {
            username = email;
        } else {
            username = email.split("@")[0];
        }
        // Expects a template with no user info or path: host and port are simply the two pieces
        // split at ':'. A missing port makes the index throw.
        String host_port = uriOut.split("://")[1];
        String newHost = host_port.split(":")[0];
        int newPort = Integer.parseInt(host_port.split(":")[1]);
        ServerSettings server = new ServerSettings(ServerSettings.Type.SMTP, newHost, newPort,
                securityType, authType, username, password,
                clientCertificateAlias);
        return Transport.createTransportUri(server);
    }

    /**
     * Same derivation as the outgoing helper, for the incoming template. Any scheme not starting
     * with "imap" is treated as POP3.
     */
    public static String getIncomingStoreUri(AccountSetupBasics.Provider mProvider, String email, String password, boolean usingXOAuth2) {
        final AuthType authType;
        if (usingXOAuth2) {
            authType = AuthType.XOAUTH2;
        } else {
            authType = AuthType.PLAIN;
        }
        final ConnectionSecurity securityType;
        String uriIncoming = mProvider.incomingUriTemplate.toString();
        String typeSecurity = uriIncoming.split("://")[0];
        if (typeSecurity.contains("ssl")) {
            securityType = ConnectionSecurity.SSL_TLS_REQUIRED;
        } else if (typeSecurity.contains("tls")) {
            securityType = ConnectionSecurity.STARTTLS_REQUIRED;
        } else {
            securityType = ConnectionSecurity.NONE;
        }
        String clientCertificateAlias = null;
        String username;
        if (mProvider.incomingUsernameTemplate.contains("email")) {
            username = email;
        } else {
            username = email.split("@")[0];
        }
        String host_port = uriIncoming.split("://")[1];
        String newHost = host_port.split(":")[0];
        int newPort = Integer.parseInt(host_port.split(":")[1]);
        ServerSettings server = new ServerSettings((uriIncoming.startsWith("imap")) ? ServerSettings.Type.IMAP : ServerSettings.Type.POP3, newHost, newPort,
                securityType, authType, username, password,
                clientCertificateAlias);
        return RemoteStore.createStoreUri(server);
    }

    public static void changeProviderIncomingSetting(AccountSetupBasics.Provider mProvider, Account mAccount, String password, boolean usingXOAuth2) {
        String email = mAccount.getEmail();
        try {
            String userEnc = null;
            String passwordEnc = null;
            String domain = null;
            String[] emailParts;
            emailParts = AccountUtils.splitEmail(email);
            String user = emailParts[0];
            domain = emailParts[1];
            userEnc = UrlEncodingHelper.encodeUtf8(user);
            passwordEnc = UrlEncodingHelper.encodeUtf8(password);
            // $email goes in as the raw address, $user is URL-encoded, and $domain stays raw.
            String incomingUsername = mProvider.incomingUsernameTemplate.replaceAll("\\$email", email);
            incomingUsername = incomingUsername.replaceAll("\\$user", userEnc).replaceAll("\\$domain", domain);

            URI incomingUriTemplate = mProvider.incomingUriTemplate;
            String incomingUserInfo = incomingUsername + ":" + passwordEnc;
            // Adds the enum's string form and ':' in front of the login.
            if (usingXOAuth2) {
                incomingUserInfo = AuthType.XOAUTH2 + ":" + incomingUserInfo;
            }
            // Keeps only the scheme, host and port from the template; path, query and fragment are
            // left out.
            URI storeUri = new URI(incomingUriTemplate.getScheme(), incomingUserInfo,
                    incomingUriTemplate.getHost(), incomingUriTemplate.getPort(), null, null, null);
            mAccount.setStoreUri(storeUri.toString());

        } catch (Exception e) {
            // On any failure the account's store URI is left as it was.
            e.printStackTrace();
            Log.e("MailGuess", "okMG  " + e.getMessage() + "  " + e.getStackTrace()[0].toString() + " " + new Exception().getStackTrace()[0].toString());
        }
    }

    /**
     * Same derivation as getProviderOutgoingTransportUri, stored on the account. There is no catch
     * here, so a malformed template throws to the caller.
     */
    public static void changeProviderOutgoingSetting(AccountSetupBasics.Provider mProvider, Account mAccount, String password, boolean usingXOAuth2) {
        String email = mAccount.getEmail();


        final AuthType authType;
        if (usingXOAuth2) {
            authType = AuthType.XOAUTH2;
        } else {
            authType = AuthType.PLAIN;
        }

        final ConnectionSecurity securityType;
        String uriOut = mProvider.outgoingUriTemplate.toString();
        String typeSecurity = uriOut.split("://")[0];
        if (typeSecurity.contains("ssl")) {
            securityType = ConnectionSecurity.SSL_TLS_REQUIRED;
        } else if (typeSecurity.contains("tls")) {
            securityType = ConnectionSecurity.STARTTLS_REQUIRED;
        } else {
            securityType = ConnectionSecurity.NONE;
        }
        String clientCertificateAlias = null;
        String username;
        if (mProvider.outgoingUsernameTemplate.contains("email")) {
            username = email;
        } else {
            username = email.split("@")[0];
        }
        String host_port = uriOut.split("://")[1];
        String newHost = host_port.split(":")[0];
        int newPort = Integer.parseInt(host_port.split(":")[1]);
        ServerSettings server = new ServerSettings(ServerSettings.Type.SMTP, newHost, newPort,
                securityType, authType, username, password,
                clientCertificateAlias);
        mAccount.setTransportUri(Transport.createTransportUri(server));
    }

    /**
     * Loop nesting sets probe order: type, then prefix, login template, port and socket innermost.
     * IMAP gives 5×2×2×2 = 40 entries and POP3 8×2×2×2 = 64. Index 0 is
     * imap+ssl+://mail.<domain>:993 with $email, and index 1 is the same with +tls+.
     */
    public static final ArrayList<AccountSetupBasics.Provider> getConfigurationTableIncoming(String domain) {
        ArrayList<AccountSetupBasics.Provider> ret = null;

        try {

            ret = new ArrayList<>();
            for (int i = 0; i < typesIncoming.length; i++) {
                boolean isImap = (typesIncoming[i].equals("imap"));
                for (int j = 0; j < ((isImap) ? prefixDomainImap.length : prefixDomainPop3.length); j++) {
                    for (int k = 0; k < userNameMethod.length; k++) {
                        for (int m = 0; m < ((isImap) ? portImap.length : portPop3.length); m++) {
                            for (int l = 0; l < sockets.length; l++) {
                                final AccountSetupBasics.Provider prov = new AccountSetupBasics.Provider();
                                prov.id = domain;

                                String socket = sockets[l];
                                // The sockets array holds no null, so every scheme gets its
                                // "+ssl+" or "+tls+" marker.
                                URI uri = new URI(
                                        typesIncoming[i] +
                                                ((socket != null) ? "+" + socket + "+" : "") +
                                                "://" +
                                                ((isImap) ? prefixDomainImap[j] : prefixDomainPop3[j]) +
                                                domain +
                                                ":" +
                                                ((isImap) ? portImap[m] : portPop3[m])
                                );

                                prov.incomingUriTemplate = uri;
                                prov.incomingUsernameTemplate = userNameMethod[k];
                                ret.add(prov);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

            Log.e("MailGuess", "okMG Error build table providers " + e.getMessage() + " " + e.getStackTrace()[0].toString() + " " + new Exception().getStackTrace()[0].toString());
            // A domain that cannot form a URI, e.g. one containing a space, leaves the whole table
            // null rather than partly filled.
            ret = null;
        }
        return ret;
    }

    /**
     * Nesting is login template, port, socket, then prefix innermost: 2×3×2×7 = 84 entries.
     * Indexes 0–6 are smtp+ssl+ on port 587 across all prefixes with $email, and 7–13 are the same
     * with smtp+tls+.
     */
    public static final ArrayList<AccountSetupBasics.Provider> getConfigurationTableOutgoing(String domain) {
        ArrayList<AccountSetupBasics.Provider> ret = null;
        try {

            ret = new ArrayList<>();
            for (int k = 0; k < userNameMethod.length; k++) {


                for (int m = 0; m < portSmtp.length; m++) {
                    for (int l = 0; l < sockets.length; l++) {
                        for (int j = 0; j < prefixDomainSmtp.length; j++) {

                            final AccountSetupBasics.Provider prov = new AccountSetupBasics.Provider();
                            prov.id = domain;
                            String socket = sockets[l];
                            prov.outgoingUriTemplate = new URI(
                                    typesOutgoing[0] +
                                            ((socket != null) ? "+" + socket + "+" : "") +
                                            "://" +
                                            prefixDomainSmtp[j] +
                                            domain +
                                            ":" +
                                            portSmtp[m]
                            );
                            // The incoming template is filled too, matching the outgoing one.
                            prov.incomingUsernameTemplate = userNameMethod[k];
                            prov.outgoingUsernameTemplate = userNameMethod[k];
                            ret.add(prov);
                        }
                    }
                }
            }
        } catch (Exception e) {

            Log.e("MailGuess", "okMG Error build table providers " + e.getMessage() + " " + e.getStackTrace()[0].toString() + " " + new Exception().getStackTrace()[0].toString());
            ret = null;
        }
        return ret;
    }

    /**
     * Lists every candidate of both tables in one dialog, 104 incoming then 84 outgoing, numbered
     * by probe index.
     */
    public static void testShowAllProviders(AccountSetupBasics act, String domain) {
        if (act != null) {
            String msg;
            ArrayList<AccountSetupBasics.Provider> provs = getConfigurationTableIncoming(domain);
            msg = "Total incoming: " + provs.size();
            for (int i = 0; i < provs.size(); i++) {
                msg += "\n=====Nr " + i + "=====" + provs.get(i).toStringIncoming();
            }

            provs = getConfigurationTableOutgoing(domain);
            String msgOutgoing = "Total outgoing: " + provs.size();
            for (int i = 0; i < provs.size(); i++) {
                msgOutgoing += "\n=====Nr " + i + "=====" + provs.get(i).toStringOutgoing();
            }

            Dialogs.show(act, msg + msgOutgoing);
        }
    }

    // Makes one connection attempt per resolved address, each by host name.
    private static boolean connectToAddressImap(String host, int port, int socketConnectTimeout) {
        // An unresolvable host makes getAllByName throw, which the outer catch turns into false.
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {

                try {
                    SocketAddress socketAddress = new InetSocketAddress(host, port);
                    Socket mSocket = new Socket();
                    mSocket.connect(socketAddress, socketConnectTimeout);
                    mSocket.close();
                    return true;
                } catch (Exception e) {
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A single attempt; InetSocketAddress resolves the name once. An unresolved host, a refusal or
     * the timeout all return false.
     */
    public boolean connectToAddressPop3(String host, int port, int socketConnectTimeout) {
        boolean ret = false;
        try {

            SocketAddress socketAddress = new InetSocketAddress(host, port);
            Socket mSocket = new Socket();
            mSocket.connect(socketAddress, socketConnectTimeout);
            mSocket.close();
            ret = true;
        } catch (Exception e) {

            ret = false;
        }
        return ret;
    }

    // Makes one connection attempt per resolved address, each by host name.
    private static boolean connectToAddressSmtp(String host, int port, int socketConnectTimeout) {
        // An unresolvable host makes getAllByName throw, which the outer catch turns into false.
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {

                try {
                    SocketAddress socketAddress = new InetSocketAddress(host, port);
                    Socket mSocket = new Socket();
                    mSocket.connect(socketAddress, socketConnectTimeout);
                    mSocket.close();
                    return true;
                } catch (Exception e) {
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Minimal StoreConfig carrying only the store or transport URI and the address. Every other
     * getter returns false, 0 or null, and the setters ignore their input, which is enough for a
     * one-off connection check.
     */
    public class StoreConfigBasic implements StoreConfig {
        String storeUri;
        String transportUri;
        String email;

        public StoreConfigBasic(String storeUri, String transportUri, String email) {
            this.storeUri = storeUri;
            this.transportUri = transportUri;
            this.email = email;
        }

        @Override
        public boolean subscribedFoldersOnly() {
            return false;
        }

        @Override
        public boolean useCompression(NetworkType type) {
            return false;
        }

        @Override
        public String getEmail() {
            return this.email;
        }

        @Override
        public String getStoreUri() {
            return this.storeUri;
        }

        @Override
        public String getTransportUri() {
            return this.transportUri;
        }

        @Override
        public String getInboxFolderName() {
            return null;
        }

        @Override
        public String getOutboxFolderName() {
            return null;
        }

        @Override
        public String getDraftsFolderName() {
            return null;
        }

        @Override
        public void setArchiveFolderName(String name) {

        }

        @Override
        public void setDraftsFolderName(String name) {

        }

        @Override
        public void setTrashFolderName(String name) {

        }

        @Override
        public void setSpamFolderName(String name) {

        }

        @Override
        public void setSentFolderName(String name) {

        }

        @Override
        public void setAutoExpandFolderName(String name) {

        }

        @Override
        public void setInboxFolderName(String name) {

        }

        @Override
        public int getMaximumAutoDownloadMessageSize() {
            return 0;
        }

        @Override
        public boolean allowRemoteSearch() {
            return false;
        }

        @Override
        public boolean isRemoteSearchFullText() {
            return false;
        }

        @Override
        public boolean isPushPollOnConnect() {
            return false;
        }

        @Override
        public int getDisplayCount() {
            return 0;
        }

        @Override
        public int getIdleRefreshMinutes() {
            return 0;
        }
    }

    /**
     * Picks the store by URI scheme prefix and runs its check, so returning normally means the
     * settings work. A "local" URI fails with a RuntimeException before the prefix tests, and an
     * unknown scheme fails with MessagingException.
     */
    public void checkIncomingSettings(final Context context, final StoreConfig storeConfig, OAuth2TokenProvider oauth2TokenProvider) throws MessagingException {

        final String uri = storeConfig.getStoreUri();

        if (uri.startsWith("local")) {
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }
        if (uri.startsWith("imap")) {

            new ImapStore(storeConfig, new DefaultTrustedSocketFactory(context),
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), oauth2TokenProvider).checkImapConnection();

        } else if (uri.startsWith("pop3")) {
            new Pop3Store(storeConfig, new DefaultTrustedSocketFactory(context)).checkSettings();

        } else if (uri.startsWith("webdav")) {
            new WebDavStore(storeConfig, new WebDavHttpClient.WebDavHttpClientFactory()).checkSettings();

        } else {
            throw new MessagingException("Unable to locate an applicable Store for " + uri);
        }
    }

    /**
     * Same scheme dispatch as checkIncomingSettings, but returns the store without connecting.
     */
    public static Store getStore(Context context, StoreConfig storeConfig, OAuth2TokenProvider oauth2TokenProvider) throws MessagingException {

        Store store = null;
        String uri = storeConfig.getStoreUri();

        if (uri.startsWith("local")) {
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }
        if (uri.startsWith("imap")) {
            store = new ImapStore(storeConfig, new DefaultTrustedSocketFactory(context),
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), oauth2TokenProvider);

        } else if (uri.startsWith("pop3")) {
            store = new Pop3Store(storeConfig, new DefaultTrustedSocketFactory(context));

        } else if (uri.startsWith("webdav")) {
            store = new WebDavStore(storeConfig, new WebDavHttpClient.WebDavHttpClientFactory());
        }

        if (store != null) {

            return store;
        }
        throw new MessagingException("Unable to locate an applicable Store for " + uri);
    }


    /**
     * Picks the transport by the transport URI's scheme prefix without connecting. An unknown
     * scheme throws MessagingException.
     */
    public static Transport getInstance(Context context, StoreConfig storeConfig, OAuth2TokenProvider oauth2TokenProvider) throws MessagingException {
        Transport transport;
        String uri = storeConfig.getTransportUri();

        if (uri.startsWith("smtp")) {
            transport = new SmtpTransport(storeConfig, new DefaultTrustedSocketFactory(context), oauth2TokenProvider);

        } else if (uri.startsWith("webdav")) {
            transport = new WebDavTransport(storeConfig);

        } else {
            throw new MessagingException("Unable to locate an applicable Transport for " + uri);
        }

        return transport;
    }
}
