/*
 * Finds working mail server settings for an address by trial and error. From the domain after "@"
 * it builds one table of IMAP/POP3 candidates and one of SMTP candidates, each a URI template plus
 * a username rule, and tests them by really connecting. guess runs on an AsyncTask: checkIncoming
 * starts one thread per incoming candidate, and the ones that pass go into a shared list, which is
 * sorted with providerGuessedComparator so the first can be taken. Only then does checkOutgoing
 * repeat the process for SMTP, and the winning outgoing template is copied onto the chosen
 * incoming candidate. The calling activity is then told to finish auto setup, show an
 * authentication error or fall back to manual setup, while worker threads and the task share the
 * volatile flags, the best indexes and the two result lists, which also act as locks.
 */
package drabevio.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import drabevio.Dialogs;
import drabevio.activity.ActivityLoginScreen;

import com.dratevan.liximail.Globals;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;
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

public class GuessProvider {

    public static final boolean IS_TESTING_GUESS_PROVIDER = false;

    /**
     * Result of a guess run: SUCESS means both an incoming and an outgoing candidate connected,
     * AUTH_FAILED means an authentication failure was seen and no full result was found, and NULL
     * covers every other outcome and leads to manual setup.
     */
    public enum STATUS
    {
        AUTH_FAILED,
        SUCESS,
        NULL
    }


    /**
     * Incoming schemes in trial order; the table builder loops over them outermost, so all
     * IMAP-over-SSL candidates come first and plain POP3 ones last. Each string is the part before
     * "://", and getIncomingStoreUri reads the security level from whether it contains "ssl" or
     * "tls".
     */
    private static final String[] typesIncoming = new String[]
            {
                    "imap+ssl+",
                    "imap+tls+",
                    "imap",
                    "pop3+ssl+",
                    "pop3+tls+",
                    "pop3"
            };

    /**
     * Outgoing schemes, read the same way by getProviderOutgoingTransportUri; the bare "smtp"
     * entry means no connection security.
     */
    private static final String[] typesOutgoing = new String[]
            {
                    "smtp+ssl+",
                    "smtp+tls+",
                    "smtp",
            };

    /**
     * Host prefixes put in front of the domain; the empty entry tries the bare domain itself.
     */
    private static final String[] prefixDomainImap = new String[]
            {
                    "mail.",
                    "imap.",
                    "",
                    "imap-mail.",
                    "imap.mail."
            };

    /**
     * SMTP prefixes; the prefix is the innermost loop of the outgoing table, so every block of
     * seven neighbouring entries runs through this list in order.
     */
    private static final String[] prefixDomainSmtp = new String[]
            {
                    "mail.",
                    "smtp.",
                    "",
                    "smtp-mail.",
                    "smtp.mail.",
                    "smtp.pop3.",
                    "smtp.pop.",
            };

    /**
     * POP3 has eight prefixes against five for IMAP, so each POP3 scheme yields 32 candidates and
     * each IMAP scheme 20.
     */
    private static final String[] prefixDomainPop3 = new String[]
            {
                    "mail.",
                    "pop3.",
                    "pop.",
                    "",
                    "pop-mail.",
                    "pop.mail.",
                    "pop3-mail.",
                    "pop3.mail."
            };

    /**
     * Ports in trial order; in the incoming table the port is the innermost loop, so both ports
     * for one host and username rule are neighbouring candidates.
     */
    private static final String[] portPop3 = new String[]
            {
                    "995",
                    "110"
            };
    private static final String[] portImap = new String[]
            {
                    "993",
                    "143"
            };
    /**
     * In the outgoing table the port is the second loop, so every prefix and username rule is
     * tried on the first port before the second one.
     */
    private static final String[] portSmtp = new String[]
            {
                    "587",
                    "465",
                    "25"
            };

    /**
     * Username rules: a template containing "email" logs in with the whole address, and any other
     * one, here "$user", with the part before "@".
     */
    private static final String[] userNameMethod = new String[]{"$email", "$user",};


    /**
     * Set by a worker once a candidate with an SSL scheme connects; this stops the spawning loop,
     * makes later workers skip their check and ends the wait loop early. They are volatile because
     * worker threads write them and the task thread reads them.
     */
    volatile boolean bestProvSucessOutgoing;
    volatile boolean bestProvSucessIncoming;
    /**
     * Set by an incoming worker that caught AuthenticationFailedException; guess turns it into
     * AUTH_FAILED only when no full result was found.
     */
    volatile boolean authenticationFailed;


    /**
     * Ranks candidates that passed, best first, using the incoming template when present and
     * otherwise the outgoing one. IMAP beats anything else, and between two IMAP candidates SSL
     * wins while all others tie. Between two non-IMAP ones (POP3 or SMTP) SSL wins, and if both or
     * neither are SSL the higher port wins, so "pop3+ssl+://pop.example.com:995" sorts before the
     * same host on 110. A "tls" scheme ranks like a plain one because only "ssl" is tested.
     */
    public final Comparator<AccountSetupBasics.Provider> providerGuessedComparator = new Comparator<AccountSetupBasics.Provider>()
    {
        @Override
        public int compare(AccountSetupBasics.Provider lhs, AccountSetupBasics.Provider rhs)
        {
            String uriLeft;
            if (lhs.incomingUriTemplate != null)
                uriLeft = lhs.incomingUriTemplate.toString();
            else
                uriLeft = lhs.outgoingUriTemplate.toString();
            String uriRight;
            if (rhs.incomingUriTemplate != null)
                uriRight = rhs.incomingUriTemplate.toString();
            else
                uriRight = rhs.outgoingUriTemplate.toString();
            boolean isImapLeft = uriLeft.startsWith("imap");
            // Only the scheme part before "://" is searched, so a host name that contains "ssl"
            // does not count.
            boolean isSSLLeft = uriLeft.split("://")[0].contains("ssl");
            boolean isImapRight = uriRight.startsWith("imap");
            boolean isSSLRight = uriRight.split("://")[0].contains("ssl");
            int result = 1;
            if (isImapLeft == false && isImapRight == false)
                if (isSSLLeft && !isSSLRight)
                    return -1;
                else if (isSSLRight && !isSSLLeft)
                    return 1;
                else
                {
                    try
                    {
                        // In "host:port" the second piece after ":" is the port; a missing port or
                        // a non-number lands in the catch and counts as a tie.
                        int numLeft = Integer.parseInt(uriLeft.split("://")[1].split(":")[1]);
                        int numRight = Integer.parseInt(uriRight.split("://")[1].split(":")[1]);
                        // Returning -1 for the larger port puts it earlier in ascending sort
                        // order.
                        if (numLeft > numRight)
                            return -1;
                        else if (numLeft < numRight)
                            return result;
                        else
                            result = 0;
                    }
                    catch (Exception err)
                    {
                        result = 0;
                    }
                }
            else if (isImapLeft && isImapRight)
                if (isSSLLeft && !isSSLRight)
                    result = -1;
                else if (isSSLRight && !isSSLLeft)
                    result = 1;
                else
                    result = 0;
            else if (isImapLeft)
                result = -1;
            else
                result = 1;
            return result;
        }
    };


    /**
     * Incoming candidates whose connection check passed, appended by worker threads; the list is
     * also the lock for those appends and for the sort in guess.
     */
    ArrayList<AccountSetupBasics.Provider> provIncomingGuessed = new ArrayList<>();
    /**
     * Milliseconds the spawning loops sleep at the indexes chosen by isTimeToPause.
     */
    long timePaused = 550;
    /**
     * Lowest table index that has passed the incoming check so far; checkIncoming resets it to the
     * table size so every index is allowed until one succeeds.
     */
    volatile int bestGuessedIndexIncoming = 0;

    ArrayList<AccountSetupBasics.Provider> provOutgoingGuessed = new ArrayList<>();
    /**
     * Outgoing counterpart of bestGuessedIndexIncoming, reset to the table size by checkOutgoing.
     */
    volatile int bestGuessedIndexOutgoing = 0;




    /**
     * Builds both candidate tables once from the part after "@"; an address without "@" throws
     * ArrayIndexOutOfBoundsException here. A domain yields 156 incoming and 126 outgoing
     * candidates, or a null table when no URI can be built from it.
     */
    public GuessProvider(String email)
    {
        incomingTable = getConfigurationTableIncoming(email.split("@")[1]);
        outgoingTable = getConfigurationTableOutgoing(email.split("@")[1]);
    }

    /**
     * Runs the whole detection off the main thread and reports to act at the end. Only
     * ActivityLoginScreen and AccountSetupBasics get progress messages and result callbacks; any
     * other activity sees just the authentication toast.
     */
    public void guess(final Activity act, final String email, final boolean usingXouath2, final String pass)
    {
        new AsyncTask<Void, Integer, STATUS>()
        {
            // Chosen incoming candidate, kept for onPostExecute, which hands it to the activity.
            AccountSetupBasics.Provider prov;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }

            @Override
            protected STATUS doInBackground(Void... params)
            {
                try
                {
                    // Returns after the candidate threads have been started and the wait loop has
                    // ended; workers can still be running, which is why the list is sorted under
                    // its lock.
                    checkIncoming(act, email, usingXouath2, pass);
                    if (provIncomingGuessed.size() > 0)
                    {
                        synchronized (provIncomingGuessed)
                        {
                            // The sort makes the best-ranked candidate win rather than the first
                            // one that answered.
                            Collections.sort(provIncomingGuessed, providerGuessedComparator);
                            prov = provIncomingGuessed.get(0);
                        }
                        if (prov != null)
                        {
                            // SMTP is probed only once an incoming candidate exists, so a failed
                            // incoming phase skips every outgoing probe.
                            checkOutgoing(act, email, usingXouath2, pass);
                            if (provOutgoingGuessed.size() > 0)
                            {
                                synchronized (provOutgoingGuessed)
                                {
                                    Collections.sort(provOutgoingGuessed, providerGuessedComparator);
                                    // Copies the winning outgoing template and username rule onto
                                    // the incoming entry, which is the table's own object, so the
                                    // single provider given to the activity covers both
                                    // directions.
                                    prov.outgoingUriTemplate = provOutgoingGuessed.get(0).outgoingUriTemplate;
                                    prov.outgoingUsernameTemplate = provOutgoingGuessed.get(0).outgoingUsernameTemplate;
                                }

                                return STATUS.SUCESS;
                            }
                        }
                    }

                }
                catch (AuthenticationFailedException err)
                {
                    Log.e("DrabeVio", "okAG AUTH FAILED " + new Exception().getStackTrace()[0].toString());
                    return STATUS.AUTH_FAILED;
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                    Log.e("DrabeVio", "okAG EXCEPTION " + new Exception().getStackTrace()[0].toString());
                    return STATUS.NULL;
                }
                // No complete result: an authentication failure flagged by any incoming worker
                // becomes AUTH_FAILED, and anything else becomes NULL and leads to manual setup.
                return authenticationFailed ? STATUS.AUTH_FAILED : STATUS.NULL;

            }

            @Override
            protected void onProgressUpdate(Integer... values)
            {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(final STATUS result)
            {
                super.onPostExecute(result);
                // On success the progress indicator stays shown while the activity finishes setup
                // with the merged provider.
                if (result.equals(STATUS.SUCESS))
                {
                    if (act instanceof ActivityLoginScreen)
                    {
                        ((ActivityLoginScreen) act).showProgress(true);
                        ((ActivityLoginScreen) act).setmProvider(prov);
                        ((ActivityLoginScreen) act).finishAutoSetup(email);
                    }
                    else if (act instanceof AccountSetupBasics)
                    {
                        ((AccountSetupBasics) act).showProgress(true);
                        ((AccountSetupBasics) act).setmProvider(prov);
                        ((AccountSetupBasics) act).finishAutoSetup(email);
                    }
                }
                else if (result.equals(STATUS.AUTH_FAILED))
                {
                    // Formats the failure message with the address, then hides the progress
                    // indicator.
                    String message = act.getString(R.string.account_setup_failed_dlg_auth_message_fmt, email);
                    Toast.makeText(act, message, Toast.LENGTH_LONG).show();
                    if (act instanceof ActivityLoginScreen)
                    {
                        ((ActivityLoginScreen) act).showProgress(false);
                    }
                    else if (act instanceof AccountSetupBasics)
                    {
                        ((AccountSetupBasics) act).showProgress(false);
                    }
                }
                else
                {

                    // Any other outcome, including an exception in the background work, opens
                    // manual setup; only ActivityLoginScreen is passed the address.
                    if (act instanceof ActivityLoginScreen)
                    {
                        ((ActivityLoginScreen) act).showProgress(true);
                        ((ActivityLoginScreen) act).onManualSetup(email);
                    }
                    else if (act instanceof AccountSetupBasics)
                    {
                        ((AccountSetupBasics) act).showProgress(true);
                        ((AccountSetupBasics) act).onManualSetup();
                    }
                }
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
            }
        }.execute();
    }

    /**
     * Returns true when i equals max*index/124, using integer division, for some index from 1 to
     * 124, so at most 124 pauses are spread over the loop. With max = 156, i = 1 pauses (156/124 =
     * 1) but i = 4 does not, because index 3 gives 3 and index 4 gives 5. When max is below 124
     * the small indexes give 0, so i = 0 pauses as well.
     */
    boolean isTimeToPause(int i, int max)
    {
        final int over = 124;
        for (int index = 1; index <= over; index++)
            if (i == (max * index) / over)
                return true;
        return false;
    }


    /**
     * Starts one short-lived thread per incoming candidate in table order, pausing now and then,
     * and lets the threads race to record successes. Spawning stops when an IMAP-over-SSL
     * candidate succeeds, when the table ends, or when i reaches the lowest index that has already
     * succeeded.
     */
    private void checkIncoming(Activity act, String email, boolean usingXouath2, String pass) throws AuthenticationFailedException
    {
        int i = 0, max = getIncomingProviderSize();
        // Starting at the table size lets every index pass the bestGuessedIndexIncoming test until
        // a first success lowers it.
        bestGuessedIndexIncoming = max;
        do
        {
            if (isTimeToPause(i, max))
                try
                {
                    // The pause slows only the spawning loop; workers that are already running
                    // carry on.
                    Thread.sleep(timePaused);
                }
                catch (Exception err)
                {
                }

            // Fixed copy of i for the thread to capture, since i keeps changing.
            final int index = i;
            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    AccountSetupBasics.Provider prov = getIncomingProviderAtIndex(index);
                    // Skips the check when a better result already exists: an SSL IMAP success, or
                    // a lower index that has passed.
                    if (!bestProvSucessIncoming && bestGuessedIndexIncoming > index)
                    {
                        showMessage(act.getString(R.string.account_setup_check_settings_check_incoming_msg) + "\n" + index + "/" + max, act);
                        String uri = getIncomingStoreUri(prov, email, pass, usingXouath2);
                        try
                        {
                            // The config carries only the store URI, because no transport is
                            // needed here; getting past this call without an exception means the
                            // candidate works.
                            checkIncomingSettings(act, new StoreConfigBasic(uri, null, email), Globals.getOAuth2TokenProvider());

                            // The lock makes the flag test, the append and the index update one
                            // step with respect to other workers and to the sort in guess.
                            synchronized (provIncomingGuessed)
                            {
                                if (!bestProvSucessIncoming)
                                {
                                    provIncomingGuessed.add(prov);
                                    if (bestGuessedIndexIncoming > index)
                                        bestGuessedIndexIncoming = index;
                                    // Only an IMAP-over-SSL success ends the search early, because
                                    // the comparator ranks nothing above it.
                                    if (prov.incomingUriTemplate.toString().startsWith("imap+ssl+://"))
                                        bestProvSucessIncoming = true;
                                }
                            }
                        }
                        catch (AuthenticationFailedException er)
                        {
                            authenticationFailed = true;
                            Log.e("DrabeVio", "okAG authentication failed " + er.getMessage() + prov + " " + er.getStackTrace()[0].toString() + " at " + new Exception().getStackTrace()[0].toString());
                            // The failure is only recorded; the other workers keep trying their
                            // own candidates.
                            return;
                        }
                        catch (MessagingException mex)
                        {
                            Log.e("DrabeVio", "okAG " + mex.getMessage() + " could not create store for " + prov + " " + mex.getStackTrace()[0].toString());
                        }
                        catch (Exception err)
                        {
                            Log.e("DrabeVio", "okAG " + err.getClass().toString() + "  " + err.getMessage() + " store incoming NOT CONNECTED " + prov + " " + err.getStackTrace()[0].toString() + "  " + new Exception().getStackTrace()[0].toString());
                        }
                    }

                }
            }.start();
            i++;
        }
        while (i < getIncomingProviderSize() && !bestProvSucessIncoming && bestGuessedIndexIncoming > i);

        // Gives the workers at most four one-second waits (j runs from 1 to 4) and stops early
        // once an SSL IMAP success is flagged; the worker threads are not joined.
        int j = 1;
        try
        {
            while (!bestProvSucessIncoming && j < 5)
            {
                Thread.sleep(1000);
                j++;
            }
        }
        catch (InterruptedException er)
        {
            Log.e("DrabeVio", "okAG  Interrupted exceotion" + new Exception().getStackTrace()[0].toString());
        }
    }

    /**
     * Routes progress text to the guessHandler of either supported activity; a null activity or
     * any other type is ignored.
     */
    public void showMessage(String msg, Activity act)
    {
        if (act != null)
        {
            if (act instanceof AccountSetupBasics)
                ((AccountSetupBasics) act).guessHandler.showMessage(msg);
            else if (act instanceof ActivityLoginScreen)
                ((ActivityLoginScreen) act).guessHandler.showMessage(msg);
        }
    }


    /**
     * Same thread-per-candidate search as checkIncoming over the SMTP table. Here a worker skips
     * only when an SMTP-over-SSL success exists, and the lower-index condition is checked just
     * before a result is recorded.
     */
    private void checkOutgoing(Activity act, String email, boolean usingXouath2, String pass) throws AuthenticationFailedException
    {
        showMessage("outgoing detection..", act);


        int i = 0, max = getOutgoingProviderSize();
        // Starting at the table size lets the first success of any index be recorded.
        bestGuessedIndexOutgoing = max;

        do
        {

            if (isTimeToPause(i, max))
            {
                try
                {
                    Thread.sleep(timePaused);
                }
                catch (Exception err)
                {
                }
            }

            final int index = i;


            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();

                    AccountSetupBasics.Provider prov = getOutgoingProviderAtIndex(index);
                    // Unlike the incoming side, a lower successful index does not prevent the
                    // connection attempt; it is checked only inside the lock below.
                    if (!bestProvSucessOutgoing)
                    {
                        showMessage(act.getString(R.string.account_setup_check_settings_check_outgoing_msg) + "\n" + index + "/" + max, act);

                        String uri = getProviderOutgoingTransportUri(prov, email, pass, usingXouath2);
                        Transport t = null;
                        try
                        {
                            // Builds a transport from a config holding only the transport URI;
                            // open is the real test, and the finally closes the transport whether
                            // open succeeds or throws.
                            t = getInstance(act, new StoreConfigBasic(null, uri, email), Globals.getOAuth2TokenProvider());
                            t.close();
                            try
                            {
                                t.open();
                            }
                            finally
                            {
                                t.close();
                            }

                            synchronized (provOutgoingGuessed)
                            {
                                // A candidate is recorded only while no SSL SMTP result exists and
                                // only if its index is below the lowest one recorded so far, so
                                // entries are added in falling index order.
                                if (!bestProvSucessOutgoing)
                                    if (bestGuessedIndexOutgoing > index)
                                    {
                                        provOutgoingGuessed.add(prov);
                                        if (bestGuessedIndexOutgoing > index)
                                            bestGuessedIndexOutgoing = index;
                                        // Only an SSL SMTP success ends the outgoing search early.
                                        if (prov.outgoingUriTemplate.toString().startsWith("smtp+ssl"))
                                            bestProvSucessOutgoing = true;
                                    }
                            }
                        }
                        catch (Exception err)
                        {
                            // Every failure here, including a refused login, is only logged;
                            // unlike the incoming side it never sets authenticationFailed.
                            err.printStackTrace();
                            Log.e("DrabeVio", "okAG " + err.getMessage() + " transport outgoing NOT CONNECTED " + prov + " " + new Exception().getStackTrace()[0].toString());
                            return;
                        }

                    }

                }
            }.start();
            i++;
        }
        while (i < getOutgoingProviderSize() && !bestProvSucessOutgoing && bestGuessedIndexOutgoing > i);

        // Same bounded wait as for incoming: at most four seconds, ended early by an SSL SMTP
        // success.
        int j = 1;
        try
        {
            while (!bestProvSucessOutgoing && j < 5)
            {
                Thread.sleep(1000);
                j++;
            }
        }
        catch (InterruptedException er)
        {
            Log.e("DrabeVio", "okAG  Interrupted exceotion" + new Exception().getStackTrace()[0].toString());
        }
    }






    /**
     * The index is a position in the table built by the constructor; values out of range throw
     * IndexOutOfBoundsException.
     */
    public AccountSetupBasics.Provider getIncomingProviderAtIndex(int index)
    {
        return incomingTable.get(index);
    }

    public int getIncomingProviderSize()
    {
        return incomingTable.size();
    }

    public int getOutgoingProviderSize()
    {
        return outgoingTable.size();
    }

    public AccountSetupBasics.Provider getOutgoingProviderAtIndex(int index)
    {
        return outgoingTable.get(index);
    }





    public static String getProviderOutgoingTransportUri(AccountSetupBasics.Provider mProvider, String email, String password, boolean usingXOAuth2)
    {
        AuthType authentication;
        if (usingXOAuth2)
            authentication = AuthType.XOAUTH2;
        else
            authentication = AuthType.PLAIN;
        String uriOut = mProvider.outgoingUriTemplate.toString();
        String type = uriOut.split("://")[0];
        ConnectionSecurity securityType;
        if (type.contains("ssl"))
            securityType = ConnectionSecurity.SSL_TLS_REQUIRED;
        else if (type.contains("tls"))
            securityType = ConnectionSecurity.STARTTLS_REQUIRED;
        else
            securityType = ConnectionSecurity.NONE;


        String userName;
        // "$email" contains "email" and gives the whole address; "$user" does not and gives the
        // local part.
        if (mProvider.outgoingUsernameTemplate.contains("email"))
            userName = email;
        else
            userName = email.split("@")[0];

        String host_port = uriOut.split("://")[1];

        String newHost = host_port.split(":")[0];
        // The template must include a port; without one the split has a single piece and the index
        // throws.
        int newPort = Integer.parseInt(host_port.split(":")[1]);

        String clientCertificateAlias = null;

        ServerSettings serverSettings = new ServerSettings(ServerSettings.Type.SMTP, newHost, newPort, securityType, authentication, userName, password, clientCertificateAlias);
        return Transport.createTransportUri(serverSettings);
    }

    /**
     * Incoming counterpart of getProviderOutgoingTransportUri with the same security and username
     * rules; the server type is IMAP when the URI starts with "imap" and POP3 for anything else.
     */
    public static String getIncomingStoreUri(AccountSetupBasics.Provider mProvider, String email, String password, boolean usingXOAuth2)
    {
        AuthType authentication;
        if (usingXOAuth2)
            authentication = AuthType.XOAUTH2;
        else
            authentication = AuthType.PLAIN;
        String uriIncoming = mProvider.incomingUriTemplate.toString();
        String type = uriIncoming.split("://")[0];
        ConnectionSecurity securityType;
        if (type.contains("ssl"))
            securityType = ConnectionSecurity.SSL_TLS_REQUIRED;
        else if (type.contains("tls"))
            securityType = ConnectionSecurity.STARTTLS_REQUIRED;
        else
            securityType = ConnectionSecurity.NONE;


        String userName;
        if (mProvider.incomingUsernameTemplate.contains("email"))
            userName = email;
        else
            userName = email.split("@")[0];

        String host_port = uriIncoming.split("://")[1];

        String newHost = host_port.split(":")[0];
        int newPort = Integer.parseInt(host_port.split(":")[1]);

        String clientCertificateAlias = null;
        ServerSettings serverSettings = new ServerSettings(uriIncoming.startsWith("imap") ? ServerSettings.Type.IMAP : ServerSettings.Type.POP3, newHost, newPort, securityType, authentication, userName, password, clientCertificateAlias);
        return RemoteStore.createStoreUri(serverSettings);
    }


    /**
     * Builds every incoming combination of scheme, host prefix, username rule and port, nested in
     * that order so the port changes fastest. Index 0 is "imap+ssl+://mail.<domain>:993" with
     * "$email", index 1 is the same on 143, and index 2 uses "$user" on 993. IMAP schemes give 20
     * entries each and POP3 schemes 32 each, 156 in all. If any URI fails to parse, for example
     * because the domain contains a space, the method logs and returns null instead of a partial
     * table.
     */
    public static final ArrayList<AccountSetupBasics.Provider> getConfigurationTableIncoming(String domain)
    {
        ArrayList<AccountSetupBasics.Provider> table = null;
        try
        {
            table = new ArrayList<>();
            for (int i = 0; i < typesIncoming.length; i++)
            {
                boolean isImap = typesIncoming[i].contains("imap");
                for (int j = 0; j < (isImap ? prefixDomainImap.length : prefixDomainPop3.length); j++)
                    for (int k = 0; k < userNameMethod.length; k++)
                        for (int m = 0; m < (isImap ? portImap.length : portPop3.length); m++)
                        {
                            AccountSetupBasics.Provider prov = new AccountSetupBasics.Provider();
                            prov.id = domain;
                            prov.incomingUriTemplate = new URI(typesIncoming[i] + "://" + (isImap ? prefixDomainImap[j] : prefixDomainPop3[j]) + domain + ":" + (isImap ? portImap[m] : portPop3[m]));
                            prov.incomingUsernameTemplate = userNameMethod[k];
                            table.add(prov);
                        }
            }

        }
        catch (Exception exception)
        {
            Log.e("DrabeVio", "okAG Error build table providers " + exception.getMessage() + " " + exception.getStackTrace()[0].toString() + " " + new Exception().getStackTrace()[0].toString());
            table = null;
        }

        return table;
    }

    /**
     * Builds the outgoing combinations nested as scheme, port, username rule and host prefix, so
     * the prefix changes fastest. Index 0 is "smtp+ssl+://mail.<domain>:587" with "$email", index
     * 1 uses "smtp." and index 2 the bare domain. Three schemes, three ports, two rules and seven
     * prefixes make 126 entries, and a parse failure returns null as for the incoming table.
     */
    public static final ArrayList<AccountSetupBasics.Provider> getConfigurationTableOutgoing(String domain)
    {
        ArrayList<AccountSetupBasics.Provider> table = null;
        try
        {
            table = new ArrayList<>();
            for (int h = 0; h < typesOutgoing.length; h++)
            {
                for (int i = 0; i < portSmtp.length; i++)
                    for (int k = 0; k < userNameMethod.length; k++)
                        for (int m = 0; m < prefixDomainSmtp.length; m++)
                        {
                            AccountSetupBasics.Provider prov = new AccountSetupBasics.Provider();
                            prov.id = domain;
                            prov.outgoingUriTemplate = new URI(typesOutgoing[h] + "://" + prefixDomainSmtp[m] + domain + ":" + portSmtp[i]);
                            prov.incomingUsernameTemplate = userNameMethod[k];
                            prov.outgoingUsernameTemplate = userNameMethod[k];
                            table.add(prov);
                        }
            }

        }
        catch (Exception exception)
        {
            Log.e("DrabeVio", "okAG Error build table providers " + exception.getMessage() + " " + exception.getStackTrace()[0].toString() + " " + new Exception().getStackTrace()[0].toString());
            table = null;
        }

        return table;
    }

    /**
     * Shows every generated candidate of both tables for a domain in one dialog, numbered by table
     * index; it builds fresh tables instead of using an instance's.
     */
    public static void testShowAllProviders(AccountSetupBasics act, String domain)
    {
        if (act != null)
        {
            ArrayList<AccountSetupBasics.Provider> provs = GuessProvider.getConfigurationTableIncoming(domain);
            String msg = "Total incoming: " + provs.size();
            int i;
            for (i = 0; i < provs.size(); i++)
            {
                msg += "\n=====Nr " + i + "=====" + provs.get(i).toStringIncoming();
            }
            provs = GuessProvider.getConfigurationTableOutgoing(domain);
            String msg2 = "Total outgoing: " + provs.size();
            for (i = 0; i < provs.size(); i++)
            {
                msg2 += "\n=====Nr " + i + "=====" + provs.get(i).toStringOutgoing();
            }
            Dialogs.show(act, msg + msg2);
        }
    }


    /**
     * Candidate tables for this instance's domain, filled by the constructor and read by index
     * from the worker threads; they are null if the domain cannot form a URI.
     */
    ArrayList<AccountSetupBasics.Provider> incomingTable;

    ArrayList<AccountSetupBasics.Provider> outgoingTable;

    /**
     * Resolves the host first, so a name that does not resolve returns false without any
     * connection attempt. It then tries a TCP connection with the given timeout in milliseconds,
     * up to once per resolved address, closes the socket straight away and returns true on the
     * first connection that succeeds.
     */
    private static boolean connectToAddressImap(String hostname, int port, int timeout)
    {
        try
        {
            for (InetAddress address : InetAddress.getAllByName(hostname))
            {
                try
                {
                    SocketAddress socketaddress = new InetSocketAddress(hostname, port);
                    Socket mSocket = new Socket();
                    mSocket.connect(socketaddress, timeout);
                    mSocket.close();
                    return true;
                }
                catch (Exception ex)
                {

                }
            }
        }
        catch (Exception ex)
        {

        }
        return false;
    }


    /**
     * Makes a single TCP connection attempt with the given timeout; any failure, including a name
     * that does not resolve, gives false.
     */
    public boolean connectToAddressPop3(String hostname, int port, int timeout)
    {
        boolean connected = false;
        try
        {
            SocketAddress socketaddress = new InetSocketAddress(hostname, port);
            Socket mSocket = new Socket();
            mSocket.connect(socketaddress, timeout);
            mSocket.close();
            connected = true;
        }
        catch (Exception ex)
        {

        }
        return connected;
    }

    /**
     * Same resolve-then-connect probe as connectToAddressImap.
     */
    private static boolean connectToAddressSmtp(String hostname, int port, int timeout)
    {
        try
        {
            for (InetAddress address : InetAddress.getAllByName(hostname))
            {
                try
                {
                    SocketAddress socketaddress = new InetSocketAddress(hostname, port);
                    Socket mSocket = new Socket();
                    mSocket.connect(socketaddress, timeout);
                    mSocket.close();
                    return true;
                }
                catch (Exception ex)
                {

                }
            }
        }
        catch (Exception ex)
        {

        }
        return false;
    }

    /**
     * Runs a settings check against the server named by the store URI and chooses the store class
     * by URI prefix; it returns normally only when that check passes. A "local" URI is refused
     * with a RuntimeException before any other prefix is tested, and an unknown prefix throws
     * MessagingException.
     */
    public void checkIncomingSettings(Context context, StoreConfig storeConfig, OAuth2TokenProvider oauth2TokenProvider) throws MessagingException
    {
        final String uri = storeConfig.getStoreUri();

        if (uri.startsWith("local"))
        {
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }

        if (uri.startsWith("imap"))
        {
            // IMAP is the only store here that takes the system ConnectivityManager and the OAuth2
            // token provider; the POP3 and WebDAV stores are built without them.
            ImapStore imapStore = new ImapStore(storeConfig, new DefaultTrustedSocketFactory(context), (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), oauth2TokenProvider);
            imapStore.checkImapConnection();
        }
        else if (uri.startsWith("pop3"))
        {
            Pop3Store pop3Store = new Pop3Store(storeConfig, new DefaultTrustedSocketFactory(context));
            pop3Store.checkSettings();
        }
        else if (uri.startsWith("webdav"))
        {
            WebDavStore webdavStore = new WebDavStore(storeConfig, new WebDavHttpClient.WebDavHttpClientFactory());
            webdavStore.checkSettings();
        }
        else
        {
            throw new MessagingException("Unable to locate an applicable Store for " + uri);
        }
    }

    /**
     * Uses the same prefix dispatch as checkIncomingSettings, but only constructs the store and
     * runs no check.
     */
    public static Store getStore(Context context, StoreConfig storeConfig, OAuth2TokenProvider oauth2TokenProvider) throws MessagingException
    {
        final String uri = storeConfig.getStoreUri();

        if (uri.startsWith("local"))
        {
            throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
        }

        Store store = null;
        if (uri.startsWith("imap"))
        {
            store = new ImapStore(storeConfig, new DefaultTrustedSocketFactory(context), (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), oauth2TokenProvider);
        }
        else if (uri.startsWith("pop3"))
        {
            store = new Pop3Store(storeConfig, new DefaultTrustedSocketFactory(context));
        }
        else if (uri.startsWith("webdav"))
        {
            store = new WebDavStore(storeConfig, new WebDavHttpClient.WebDavHttpClientFactory());
        }
        // Store is still null only when none of the prefixes matched.
        if (store == null)
            throw new MessagingException("Unable to locate an applicable Store for " + uri);

        return store;
    }

    /**
     * Minimal StoreConfig used for probing: only the two URIs and the address carry data, every
     * other getter returns false, 0 or null, and every setter ignores its value. As an inner class
     * it needs a GuessProvider instance, which the worker threads have.
     */
    public class StoreConfigBasic implements StoreConfig
    {
        String storeUri, transportUri, email;


        public StoreConfigBasic(String storeUri, String transportUri, String email)
        {
            this.storeUri = storeUri;
            this.transportUri = transportUri;
            this.email = email;
        }

        @Override
        public String getTransportUri()
        {
            return transportUri;
        }

        @Override
        public String getStoreUri()
        {
            return storeUri;
        }

        @Override
        public String getEmail()
        {
            return email;
        }

        @Override
        public boolean subscribedFoldersOnly()
        {
            return false;
        }

        @Override
        public boolean useCompression(NetworkType type)
        {
            return false;
        }

        @Override
        public String getInboxFolderName()
        {
            return null;
        }

        @Override
        public String getOutboxFolderName()
        {
            return null;
        }

        @Override
        public String getDraftsFolderName()
        {
            return null;
        }

        @Override
        public void setArchiveFolderName(String name)
        {

        }

        @Override
        public void setDraftsFolderName(String name)
        {
        }

        @Override
        public void setTrashFolderName(String name)
        {
        }

        @Override
        public void setSpamFolderName(String name)
        {
        }

        @Override
        public void setSentFolderName(String name)
        {
        }

        @Override
        public void setAutoExpandFolderName(String name)
        {
        }

        @Override
        public void setInboxFolderName(String name)
        {
        }

        @Override
        public int getMaximumAutoDownloadMessageSize()
        {
            return 0;
        }

        @Override
        public boolean allowRemoteSearch()
        {
            return false;
        }

        @Override
        public boolean isRemoteSearchFullText()
        {
            return false;
        }

        @Override
        public boolean isPushPollOnConnect()
        {
            return false;
        }

        @Override
        public int getDisplayCount()
        {
            return 0;
        }

        @Override
        public int getIdleRefreshMinutes()
        {
            return 0;
        }

    }

    /**
     * Picks the transport class from the transport URI prefix, smtp or webdav, and throws
     * MessagingException for anything else; the transport is only created, and opening it is left
     * to the caller, as checkOutgoing does.
     */
    public static Transport getInstance(Context context, StoreConfig storeConfig, OAuth2TokenProvider oauth2TokenProvider) throws MessagingException
    {
        Transport transport = null;
        final String uri = storeConfig.getTransportUri();
        if (uri.startsWith("smtp"))
        {
            transport = new SmtpTransport(storeConfig, new DefaultTrustedSocketFactory(context), oauth2TokenProvider);
        }
        else if (uri.startsWith("webdav"))
        {
            transport = new WebDavTransport(storeConfig);
        }
        else
        {
            throw new MessagingException("Unable to locate an applicable Transport for " + uri);
        }

        return transport;
    }

}
