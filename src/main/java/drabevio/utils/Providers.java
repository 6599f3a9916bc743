/*
 * Finds mail server settings for an email domain and turns autoconfig XML into
 * AccountSetupBasics.Provider objects. Lookups try a bundled providers_thund XML resource first,
 * then AccountSetupBasics.findProviderForDomain, and optionally the remote autoconfig server on an
 * AsyncTask whose result goes to a ProviderCaller. parseXmlProviders collects the incoming and
 * outgoing servers of the matching emailProvider and sorts each list with
 * providerThunderComparator. It then turns the first entry of each list into URI and username
 * templates through the decode helpers. Other methods copy the whole remote directory into a file
 * in public downloads, preview a remote result in a dialog, or post a query with Volley and log
 * the links found.
 */
package drabevio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import drabevio.App;
import drabevio.Dialogs;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Providers {
    /**
     * Shows a toast, then downloads the remote directory listing and every listed domain's config
     * in the background and writes them to providers_thund.xml in public downloads. The summary is
     * shown in a dialog afterwards.
     */
    public static void getProvidersRemote(final Activity act) {

        new AsyncTask<Void, Integer, String>() {
            @Override
            protected void onPreExecute() {
                Toast.makeText(act, "querying", Toast.LENGTH_SHORT).show();
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {

                ArrayList<String> domains = new ArrayList<>();
                // Fills domains as a side effect, so the count reflects the listing even when
                // writing the file fails.
                String info = getDomains(domains);

                return "find " + domains.size() + " domains\n" + info;
            }

            private String getDomains(ArrayList<String> domains) {
                String urlqM = "https://autoconfig.thunderbird.net/v1.1/?C=S;O=D";
                String resp = queryWeb(urlqM);

                // Captures each href value up to its closing quote, e.g. href="example.com" gives
                // example.com.
                Pattern pattern = Pattern.compile("(?:href)=\"([^\"]+)");
                Matcher matcher = pattern.matcher(resp);

                while (matcher.find()) {
                    String href = matcher.group(1);
                    if (href.contains(".")) {// excluding like <a href="?C=D;O=A">Last modified</a>
                        domains.add(href);
                    }
                }

                // Goes in the root of the public downloads directory, since createPublicFolder is
                // called with null.
                File file = FilesUtils.getPublicFile("providers_thund", "xml");
                String urlq = "https://autoconfig.thunderbird.net/v1.1/";

                // get domain
                StringBuilder builderInfo = new StringBuilder();
                try (FileWriter writer = new FileWriter(file)) {
                    for (int i = 0; i < domains.size(); i++) {
                        Log.e("DrabeVio", "okAG domain " + i + "/" + domains.size() + " " + new Exception().getStackTrace()[0].toString());
                        String domainName = domains.get(i);
                        // One request per domain, made one after another on this background
                        // thread; a failed request yields an empty string, which adds only a
                        // newline to the output.
                        String domainInfo = queryWeb(urlq + domainName);
                        // The matcher scans the string it was created on, so the replace calls
                        // inside the loop do not disturb it; afterwards each config's id equals
                        // the domain it was fetched for, which is what parseXmlProviders compares
                        // when checkDomainId is true.
                        matcher = Pattern.compile("(?:emailProvider id)=\"([^\"]+)").matcher(domainInfo);// replace the provider id with the queried domain
                        while (matcher.find()) {
                            domainInfo = domainInfo.replace("emailProvider id=\"" + matcher.group(1), "emailProvider id=\"" + domainName);
                        }

                        //remove domain tag
                        domainInfo = Pattern.compile("<domain>(.*?)</domain>").matcher(domainInfo).replaceAll("");
                        builderInfo.append("\n").append(domainInfo);
                        Log.e("DrabeVio", "okAG domain " + i + " sucess " + new Exception().getStackTrace()[0].toString());
                    }

                    // The file is written only after every domain has been fetched, each config
                    // preceded by a newline.
                    writer.write("\n" + builderInfo.toString());
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "error " + e.getMessage();
                }

                // Returns "done" rather than the collected text, so the dialog shows only the
                // domain count, or the error when the file could not be written.
                return "done";


            }

            // Reads the body of a GET request and joins its lines with no separator. On an
            // IOException it returns whatever was read so far, possibly an empty string, and the
            // finally block still closes the reader and disconnects.
            private String queryWeb(String urlq) {

                HttpURLConnection urlConnection = null;
                StringBuilder response = new StringBuilder();
                BufferedReader in = null;
                try {
                    URL url = new URL(urlq);
                    urlConnection = (HttpURLConnection) url
                            .openConnection();
                    InputStream input = urlConnection.getInputStream();
                    in = new BufferedReader(
                            new InputStreamReader(input));
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                return response.toString();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Shows "find N domains" followed by either done or the error message.
                Dialogs.show(act, result);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.execute();


    }

    /**
     * Posts to url with Volley and blocks the calling thread for up to 30 seconds through a
     * RequestFuture, so it must run off the main thread. Each href in the response is logged;
     * timeouts, HTTP errors and interruptions are caught and logged.
     */
    public static String queryProvider(final String url, final Context act) {

        final String followLink = null;
        RequestFuture<String> future = RequestFuture.newFuture();
        Log.e("DrabeVio", "okAG querying link.. " + url);
        // The future is both the success and the error listener, so get() either returns the body
        // or throws.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                future,
                future) {
            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                // networkResponse is null when no HTTP reply arrived, for example on a timeout, so
                // status and body are logged only for real replies.
                if (volleyError.networkResponse != null) {
                    Log.e("DrabeVio", "okAG ERROR CODE: " + volleyError.networkResponse.statusCode
                            + " data: " + new String(volleyError.networkResponse.data)+" "+new Exception().getStackTrace()[0].toString());

                }
                return super.parseNetworkError(volleyError);
            }
        };
        // Every call shares the app's one request queue.
        RequestQueue queue = App.getRequestQueue(act);

        queue.add(postRequest);
        try {
            String response = future.get(30, TimeUnit.SECONDS);
            // Non-greedy, so each match stops at its own closing quote.
            Matcher m = Pattern.compile("href=\"(.*?)\"").matcher(response);
            while (m.find()) {
                String link = m.group(1);
                Log.e("DrabeVio", "okAG Found link: " + link);
            }
        } catch (Exception e) {
            Log.e("DrabeVio", "okAG ERRROR getting providers " + e.getMessage());
            e.printStackTrace();
        }
        return followLink;
    }


    /**
     * preview only
     */
    public static void testProviderRemoteThunderBird(final AccountSetupBasics act, final String domain) {

        // Parses the remote config for domain without the id check, so the first emailProvider is
        // taken. A dialog then shows its templates, with an action that opens the config page in a
        // browser kept out of recents and history; a failed fetch or parse shows null with the
        // domain.
        new AsyncTask<Void, Integer, AccountSetupBasics.Provider>() {
            @Override
            protected void onPreExecute() {
                act.showProgress(true);

                super.onPreExecute();
            }

            @Override
            protected AccountSetupBasics.Provider doInBackground(Void... params) {
                XmlPullParser xml = loadFromRemote(domain);
                boolean isDomain = false;
                return parseXmlProviders(act, xml, domain, isDomain);

            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(final AccountSetupBasics.Provider prov) {
                super.onPostExecute(prov);
                if (prov != null) {
                    act.showProgress(false);
                    Dialogs.show(act, Providers.toString(prov), prov.id, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            act.startActivity(new Intent("android.intent.action.VIEW").addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).setData(Uri.parse("https://autoconfig.thunderbird.net/v1.1/" + prov.id)));
                        }
                    });
                } else {
                    act.showProgress(false);
                    Dialogs.show(act, "null", domain, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            act.startActivity(new Intent("android.intent.action.VIEW").addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).setData(Uri.parse("https://autoconfig.thunderbird.net/v1.1/" + domain)));
                        }
                    });
                }

            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.execute();
    }

    /**
     * Returns a provider found synchronously, either in the bundled resource or through
     * AccountSetupBasics.findProviderForDomain. When both miss and withRemoteTb is set, it starts
     * the remote lookup and still returns null. The remote result, possibly null, arrives later
     * through caller.onPostExecute.
     */
    public static AccountSetupBasics.Provider findBestProvider(final ProviderCaller caller, final Activity act, final String domain, boolean withRemoteTb) {

        // Tried first, so for a domain found in both sources the bundled autoconfig entry wins
        // over the older provider list.
        AccountSetupBasics.Provider prov = findProviderLocalThunderBird(act, domain);

        if (prov == null) {// try old xml providers

            prov = AccountSetupBasics.findProviderForDomain(act, domain);

        }
        if (prov == null && withRemoteTb) {// try remote thunderbird providers
            findProviderRemoteThunderBird(caller, act, domain);
        }

        return prov;
    }

    /**
     * Builds multi-line text of the id and templates for dialogs, or "null" for a null provider;
     * the two variants below give only the incoming or only the outgoing half.
     */
    public static final String toString(AccountSetupBasics.Provider prov) {
        return prov != null ? " \ndomain: " + prov.id + "\n---incomingUriTemplate---\n" + prov.incomingUriTemplate + "\n---incomingUsernameTemplate---\n" + prov.incomingUsernameTemplate + "\n---outgoingUriTemplate---\n" + prov.outgoingUriTemplate + "\n---outgoingUsernameTemplate---\n" + prov.outgoingUsernameTemplate : "null";
    }

    public static final String toStringIncoming(AccountSetupBasics.Provider prov) {
        return prov != null ? " \ndomain: " + prov.id + "\n---incomingUriTemplate---\n" + prov.incomingUriTemplate + "\n---incomingUsernameTemplate---\n" + prov.incomingUsernameTemplate : "null";
    }

    public static final String toStringOutgoing(AccountSetupBasics.Provider prov) {
        return prov != null ? " \ndomain: " + prov.id + "\n---outgoingUriTemplate---\n" + prov.outgoingUriTemplate + "\n---outgoingUsernameTemplate---\n" + prov.outgoingUsernameTemplate : "null";
    }

    /**
     * The caller's hooks run on the main thread before and after the background fetch and parse.
     * onPostExecute receives null when fetching or parsing failed or when the provider lacks an
     * incoming or outgoing server.
     */
    public static void findProviderRemoteThunderBird(final ProviderCaller caller, final Activity act, final String domain) {

        new AsyncTask<Void, Integer, AccountSetupBasics.Provider>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                caller.onPreExecute();
            }

            @Override
            protected AccountSetupBasics.Provider doInBackground(Void... params) {
                // loadFromRemote gives null on failure; parseXmlProviders then fails inside its
                // try and returns null.
                XmlPullParser xml = loadFromRemote(domain);
                boolean isDomain = false;
                return parseXmlProviders(act, xml, domain, isDomain);

            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(AccountSetupBasics.Provider prov) {
                super.onPostExecute(prov);
                caller.onPostExecute(prov);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        }.execute();

    }

    /**
     * Reads the attribute with no namespace; absent attributes give null.
     */
    private static String getXmlAttribute(Activity act, XmlPullParser xml, String name) {
        return xml.getAttributeValue(null, name);
    }

    /**
     * Accepts only the emailProvider whose id equals domain, ignoring case; try-with-resources
     * closes the parser even on the early return.
     */
    public static AccountSetupBasics.Provider findProviderLocalThunderBird(Activity act, String domain) {
        try (XmlResourceParser xml = act.getResources().getXml(R.xml.providers_thund)) {
            return parseXmlProviders(act, xml, domain, true);
        }
    }

    /**
     * Orders server entries so that imap comes before any other type and, within the same group,
     * SSL comes before any other socket type. Ties keep their order because Collections.sort is
     * stable. Example: [pop3, SSL], [imap, STARTTLS], [imap, SSL] sort to imap SSL, imap STARTTLS,
     * pop3 SSL. Both entries need non-null type and socketType, since equals is called on them.
     */
    public static final Comparator<String[]> providerThunderComparator = new Comparator<String[]>() {
        @Override
        public int compare(String[] lhs, String[] rhs) {

            boolean imapLhs = lhs[type_index].equals("imap");
            boolean sslLhs = lhs[socket_index].equals("SSL");
            boolean imapRhs = rhs[type_index].equals("imap");
            boolean sslRhs = rhs[socket_index].equals("SSL");

            int comparator = 0;
            // lhs ------------------------------ rhs
            if (!(imapLhs || imapRhs)) {// neither is imap: prefer SSL
                if (sslLhs && !sslRhs)
                    comparator = -1;//lhs is smaller
                else if (sslRhs && !sslLhs)
                    comparator = 1;//rhs is smaller
                else//both are equal
                    comparator = 0;
            } else if (imapLhs && imapRhs) {
                if (sslLhs && !sslRhs)
                    comparator = -1;
                else if (sslRhs && !sslLhs)
                    comparator = 1;
                else//both are equal
                    comparator = 0;
            } else {
                // Exactly one side is imap here, and that side sorts first.
                if (imapLhs) {//lhs is smaller
                    comparator = -1;
                } else//rhs is smaller
                    comparator = 1;
            }

            return comparator;
        }
    };
    /**
     * Positions within each server entry array, matching the order of providerInfoTags; those
     * entries double as XML element names, except type, which is an attribute of the server
     * element.
     */
    public static final int type_index = 0;
    public static final int hostname_index = 1;
    public static final int port_index = 2;
    public static final int socket_index = 3;
    public static final int authentication_index = 4;
    public static final int username_index = 5;
    public static final String providerInfoTags[] = {"type",// no diferent for pop or imap os smptp check str incoming or outgoing string conversion
            "hostname",
            "port",
            "socketType",
            "authentication",
            "username",
    };

    /**
     * Walks the parser event by event. With checkDomainId false the first emailProvider is taken;
     * with it true, only one whose id equals domain ignoring case. Each incomingServer or
     * outgoingServer start tag appends a new entry to its list, and the hostname, port,
     * socketType, authentication and username elements that follow fill the latest entry. At the
     * provider's end tag both lists are sorted and their first entries become the templates. Any
     * exception, including an empty server list or a null parser, is logged and gives null.
     */
    private static AccountSetupBasics.Provider parseXmlProviders(Activity act, XmlPullParser xml, String domain, boolean checkDomainId) {

        try {
            int xmlEventType;
            AccountSetupBasics.Provider provider = null;
            ArrayList<String[]> incomingUriTemplates = new ArrayList<>();
            ArrayList<String[]> outgoingUriTemplates = new ArrayList<>();
            String[] dataServer = null;
            while ((xmlEventType = xml.next()) != XmlPullParser.END_DOCUMENT) {
                // Until a matching emailProvider opens, provider stays null and the later branches
                // ignore every tag.
                if (xmlEventType == XmlPullParser.START_TAG && "emailProvider".equals(xml.getName()) && (!checkDomainId || domain.equalsIgnoreCase(getXmlAttribute(act, xml, "id")))) {
                    provider = new AccountSetupBasics.Provider();
                    provider.id = getXmlAttribute(act, xml, "id");
                    provider.label = null;
                    provider.domain = provider.id;
                    provider.note = null;

                } else if (xmlEventType == XmlPullParser.START_TAG && "incomingServer".equals(xml.getName()) && provider != null) {
                    // Sized from providerInfoTags so every index constant fits; elements missing
                    // from the XML stay null.
                    dataServer = new String[Providers.providerInfoTags.length];
                    dataServer[type_index] = getXmlAttribute(act, xml, Providers.providerInfoTags[type_index]);
                    incomingUriTemplates.add(dataServer);
                } else if (xmlEventType == XmlPullParser.START_TAG && Providers.providerInfoTags[hostname_index].equals(xml.getName()) && provider != null) {
                    // nextText returns the element's text and moves to its end tag, so the loop
                    // resumes after the element.
                    dataServer[Providers.hostname_index] = xml.nextText();
                } else if (xmlEventType == XmlPullParser.START_TAG && Providers.providerInfoTags[port_index].equals(xml.getName()) && provider != null) {
                    dataServer[Providers.port_index] = xml.nextText();
                } else if (xmlEventType == XmlPullParser.START_TAG && Providers.providerInfoTags[socket_index].equals(xml.getName()) && provider != null) {
                    dataServer[Providers.socket_index] = xml.nextText();
                } else if (xmlEventType == XmlPullParser.START_TAG && Providers.providerInfoTags[authentication_index].equals(xml.getName()) && provider != null) {
                    dataServer[Providers.authentication_index] = xml.nextText();
                } else if (xmlEventType == XmlPullParser.START_TAG && Providers.providerInfoTags[username_index].equals(xml.getName()) && provider != null) {
                    dataServer[Providers.username_index] = xml.nextText();
                } else if (xmlEventType == XmlPullParser.START_TAG && "outgoingServer".equals(xml.getName()) && provider != null) {
                    dataServer = new String[Providers.providerInfoTags.length];
                    dataServer[Providers.type_index] = getXmlAttribute(act, xml, Providers.providerInfoTags[Providers.type_index]);
                    outgoingUriTemplates.add(dataServer);
                } else if (xmlEventType == XmlPullParser.END_TAG && "emailProvider".equals(xml.getName()) && provider != null) {
                    // pick the preferred server of each kind
                    Collections.sort(incomingUriTemplates, providerThunderComparator);
                    Collections.sort(outgoingUriTemplates, providerThunderComparator);
                    // Example: an imap entry with socketType SSL, hostname imap.example.com and
                    // port 993 becomes imap+ssl+://imap.example.com:993. get(0) throws on an empty
                    // list, which the catch below turns into null.
                    provider.incomingUriTemplate = new URI(buildUriFromThunder(incomingUriTemplates.get(0)));
                    provider.incomingUsernameTemplate = decodeUserNameFromThunder(incomingUriTemplates.get(0)[Providers.username_index]);
                    provider.outgoingUriTemplate = new URI(buildUriFromThunder(outgoingUriTemplates.get(0)));
                    provider.outgoingUsernameTemplate = decodeUserNameFromThunder(outgoingUriTemplates.get(0)[Providers.username_index]);
                    // Returns at the first matching provider's end tag, so later providers in the
                    // document are never read.
                    return provider;
                }
            }
        } catch (Exception e) {
            Log.e("DrabeVio", "okAG Error parsing provider" + e.getMessage() + " " + e.getStackTrace()[0].toString());
        }

        return null;
    }

    /**
     * Opens the remote config for domain and returns a namespace-aware parser over it; the null
     * encoding lets the parser detect it from the document. This does network I/O, so it is called
     * here only from background threads, and any failure is logged and gives null.
     */
    private static XmlPullParser loadFromRemote(final String domain) {
        XmlPullParser xpp = null;
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();

            URL url = new URL("https://autoconfig.thunderbird.net/v1.1/" + domain);
            InputStream input = url.openStream();

            xpp.setInput(input, null);


        } catch (Exception e) {
            Log.e("DrabeVio", "okAG  Error fetching provider from url " + e.getMessage() + " " + e.getStackTrace()[0].toString() + " " + " at " + new Exception().getStackTrace()[0].toString());
            xpp = null;
        }
        return xpp;
    }

    private static String buildUriFromThunder(String[] strings) {
        String typedecoded = decodeTypeFromThunder(strings[type_index]);
        String socketDecoded = decodeSocketFromThunder(strings[socket_index]);
        String port = strings[port_index];
        port = port != null && port.length() != 0 ? ":" + port : "";

        return typedecoded + (socketDecoded != null ? "+" + socketDecoded + "+" : "") + "://" + strings[hostname_index] + port;
    }

    /**
     * A value containing plain gives null, so no socket part is added; one containing STARTTLS
     * gives tls; any other is lowercased, e.g. SSL gives ssl; null or empty gives null.
     */
    private static String decodeSocketFromThunder(String socketType) {
        if (socketType != null && socketType.length() != 0) {
            if (socketType.contains("plain"))
                return null;
            else if (socketType.contains("STARTTLS"))
                return "tls";

            return socketType.toLowerCase();
        } else
            return null;
    }

    /**
     * Lowercases the type, e.g. IMAP gives imap; null or empty gives null.
     */
    private static String decodeTypeFromThunder(String type) {
        if (type != null && type.length() != 0)
            return type.toLowerCase();
        else
            return null;
    }

    /**
     * A non-empty value containing EMAILADDRESS maps to $email; any other non-empty value, such as
     * %EMAILLOCALPART%, maps to $user; null or empty gives null.
     */
    private static String decodeUserNameFromThunder(String formatUsername) {// %EMAILADDRESS
        if (formatUsername == null || formatUsername.length() == 0)
            return null;

        if (formatUsername.contains("EMAILADDRESS"))
            return "$email";
        else
            return "$user";
    }

    /**
     * finding providers
     */
    public interface ProviderCaller {
        /**
         * Called on the main thread before the remote lookup starts.
         */
        public void onPreExecute();

        /**
         * Called on the main thread with the provider found, or null when the lookup failed.
         */
        public void onPostExecute(AccountSetupBasics.Provider prov);
    }

}
