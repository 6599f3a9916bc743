/*
 * Runs the Mail.ru OAuth2 authorization-code flow and its related token calls over Volley.
 * displayDialogOauth2 opens the provider's authorize page in a full-screen WebView dialog and
 * sends a random state value with it. When the page redirects back with a code and the same state,
 * parseUriCallback hands the code to queryAccessToken, which posts it to the token endpoint.
 * refreshAccessToken trades a refresh token for a new access token and waits for the answer.
 * getUserEmail looks up the account address with a bearer token and passes the tokens to
 * App.setTokenForAccount under that address. All network calls go through the queue returned by
 * App.getRequestQueue, and apart from refreshAccessToken their results arrive in Volley listeners
 * rather than as return values.
 */
package drabevio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import drabevio.activity.ActivityLoginScreen;
import drabevio.utils.FilesUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.dratevan.liximail.R;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MailRuUtils {
    /**
     * Token endpoint: both the code exchange and the refresh post their form fields here.
     */
    public static final String serverUpdatedPostCode = "https://connect.mail.ru/oauth/token";
    /**
     * Authorize endpoint. It ends with "?" so displayDialogOauth2 can append its query parameters
     * directly.
     */
    public static final String serverUpdatedAddressAuthorize = "https://connect.mail.ru/oauth/authorize?";
    public static final String serverUpdatedGetEmailAddress = "";
    /**
     * Space-separated scope list, appended unencoded to the authorize URL's scope parameter.
     */
    public static final String serverUpdatedScopes = "widget messages mail";
    /**
     * Random state value, fixed once when the class is loaded and shared by every dialog opened in
     * that process. The appended SecureRandom long makes it differ between loads.
     * displayDialogOauth2 sends it, and hasExpectedState requires it back.
     */
    public static final String serverUpdatedNonceString = "abracadabra_Str" + new SecureRandom().nextLong();

    /**
     * Accepts a redirect only when its decoded state query parameter equals
     * serverUpdatedNonceString exactly. isHierarchical is tested first because
     * Uri.getQueryParameter throws UnsupportedOperationException for opaque URIs such as a mailto:
     * link. Such links are therefore rejected instead of crashing the WebView callback.
     */
    private static boolean hasExpectedState(String url) {
        Uri uri = Uri.parse(url);
        return uri.isHierarchical() && serverUpdatedNonceString.equals(uri.getQueryParameter("state"));
    }

    public static boolean ismailruAccount(String p) {
        boolean OK = false;
        if (Patterns.EMAIL_ADDRESS.matcher(p).matches()) {
            String accountPart = p.toLowerCase();
            if (accountPart.endsWith("@mailru.com") || accountPart.endsWith("@mailru.es")) {
                OK = true;
            }
        }
        return OK;
    }

    /**
     * Exchanges an authorization code for tokens with an asynchronous form POST and returns
     * nothing. The Activity is used both to read client settings from resources and to show error
     * dialogs.
     */
    static public void queryAccessToken(final String code, final Activity act) {
        String url = serverUpdatedPostCode;

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // access token
                        // expire
                        // refresh
                        // token type : barrer
                        try {
                            // A reply without access_token makes getString throw JSONException,
                            // which is only printed here.
                            JSONObject json = new JSONObject(response);
                            String accessToken = json.getString("access_token");

                            // getStackTrace()[0] of a fresh Exception names this method and line,
                            // so the log entry points at its own source.
                            Log.e("DrabeVio", "okAG REsponse received " + new Exception().getStackTrace()[0].toString());


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        // networkResponse is null when no HTTP reply arrived, for example on a
                        // timeout or with no connection. Only in that case does the dialog fall
                        // back to the error message.
                        if (error.networkResponse != null) {
                            String errStr = new String(error.networkResponse.data);
                            Log.e("DrabeVio", "okAG ERROR CODE: " + error.networkResponse.statusCode + " data: " + errStr + " " + new Exception().getStackTrace()[0]);
                            Dialogs.show(act,"Error token " + error.networkResponse.statusCode);
                            // Besides being logged, the raw error body is passed to FilesUtils
                            // under these two names.
                            FilesUtils.saveStringToPublicFile("errorAkMail", "AkMAil", errStr);
                        } else {
                            Dialogs.show(act,"Error token " + error.getMessage());

                        }
                    }
                }
        ) {
            // Volley builds the body from getParams as a form-encoded string, and this
            // Content-Type header matches that encoding.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "*/*");

                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            // Volley calls this while building the request body, so the resource strings and the
            // code are read at send time, not when the request object is created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("client_id", act.getString(R.string.oauth_mailru_id));
                params.put("client_secret", act.getString(R.string.oauth_mailru_secret));

                params.put("code", code);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", act.getString(R.string.oauth_mailru_callback_uri));

                return params;
            }


        };


        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);
        queue.add(postRequest);

    }

    /**
     * Blocking refresh: posts the refresh token and waits up to 30 seconds for the reply on the
     * calling thread, so it belongs off the UI thread. On success it hands the new access token to
     * App.setTokenForAccount and returns it. It returns null on timeout, interruption, HTTP error,
     * malformed JSON, or a missing or empty access_token. With a null mAccount the token is
     * fetched but neither stored nor returned.
     */
    public static String refreshAccessToken(final String code, final Context act, String mAccount) {
        String url = serverUpdatedPostCode;

        // The future acts as both success and error listener, so future.get either yields the body
        // or throws with the Volley error wrapped inside.
        final RequestFuture<String> future = RequestFuture.newFuture();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                future,
                future
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("client_id", act.getString(R.string.oauth_mailru_id));
                params.put("client_secret", act.getString(R.string.oauth_mailru_secret));
                params.put("redirect_uri", act.getString(R.string.oauth_mailru_callback_uri));

                params.put("refresh_token", code);
                params.put("grant_type", "refresh_token");

                return params;
            }
        };

        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);
        queue.add(postRequest);
        try {
            // A timeout throws TimeoutException, which the catch below turns into a null result.
            String response = future.get(30, TimeUnit.SECONDS);
            JSONObject json = new JSONObject(response);

            String accessToken = json.getString("access_token");
            if (!TextUtils.isEmpty(accessToken) && mAccount != null) {
                // The same refresh token is stored again, because this reply is not read for a new
                // one.
                App.setTokenForAccount(act, mAccount, accessToken, code, json.getLong("expires_in"), App.TYPE_MAILRU);
                return accessToken;

            }
        } catch (Exception e) {
            Log.e("DrabeVio", "okAG ERRROR refreshing Token " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the account profile with the access token, asynchronously. When an address is found,
     * all token data is recorded under it and, if the caller is the login screen, the address is
     * reported back to it. The refresh token and expiry are only passed through to
     * App.setTokenForAccount.
     */
    static public void getUserEmail(final Context act, final String accessToken, final String refreshToken, final long expiresIn) {

        String queryUserName = serverUpdatedGetEmailAddress;



        StringRequest postRequest = new StringRequest(Request.Method.GET, queryUserName,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String emailAdress = null;
                            // Two reply shapes are accepted: a top-level EmailAddress string, or
                            // an emails object with an account entry. The first wins when both
                            // exist. With neither, the address stays null and nothing is stored.
                            if (json.has("EmailAddress")) {
                                emailAdress = json.getString("EmailAddress");
                            } else if (json.has("emails")) {
                                JSONObject jsonEmail = json.getJSONObject("emails");
                                if (jsonEmail!=null && jsonEmail.has("account")){
                                    emailAdress = jsonEmail.getString("account");
                                }
                            }
                            // An empty or missing address ends the handler silently, with no error
                            // shown.
                            if (!TextUtils.isEmpty(emailAdress)) {
                                App.setTokenForAccount(act, emailAdress, accessToken, refreshToken, expiresIn, App.TYPE_MAILRU);
                                if (act instanceof ActivityLoginScreen) {
                                    ((ActivityLoginScreen) act).onEmailTokenReady(emailAdress);
                                }

                            }
                        } catch (JSONException e) {

                            // JSON errors are shown only when the caller is the login screen; in
                            // any other context they fail silently.
                            if (act instanceof ActivityLoginScreen) {
                                Toast.makeText(act, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }


                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        if (error.networkResponse != null) {
                            Log.e("DrabeVio", "okAG ERROR CODE: " + error.networkResponse.statusCode + " data: " + new String(error.networkResponse.data) + " " + new Exception().getStackTrace()[0]);
                        }
                        // Unlike the JSON path, this toast is shown for any Context.
                        Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            // The access token is sent as a bearer Authorization header.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + accessToken);
                params.put("Accept", "application/json; odata.metadata=none");

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + accessToken);
                params.put("Accept", "application/json");
                return params;
            }


        };


        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);
        queue.add(postRequest);
    }

    /**
     * Two-outcome callback: error carries a message, while sucess takes none.
     */
    static public interface CallBackAccessToken{
        public void  error(String error);
        public void sucess();

    }

    /**
     * Reads the code query parameter from a redirect URI and starts the token exchange with it. A
     * redirect without a code shows the whole URI in an error dialog instead.
     */
    static public void parseUriCallback(Activity act, String uri) {
        Uri uriData = Uri.parse(uri);
        if (uriData != null) {
            String code = uriData.getQueryParameter("code");
            if (code != null) {
                queryAccessToken(code, act);
            } else {
                Dialogs.show(act, "Error " + uriData.toString());
            }
        } else {
            Dialogs.show(act, "Error null uriData callback");

        }
    }

    /**
     * Opens the provider login page in a full-screen dialog and checks each navigation for the
     * OAuth redirect. The dialog stays open until a matching redirect arrives or the user closes
     * it.
     */
    public static void displayDialogOauth2(final Activity act) {
        final Dialog d = new Dialog(act, android.R.style.Theme);

        WebView wv = new WebView(act);
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Clearing cache and history, and turning off saved form data and passwords, means each
        // login starts with nothing left over in the WebView from an earlier session.
        wv.clearCache(true);
        wv.clearHistory();
        WebSettings webSettings = wv.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        // JavaScript is enabled so the provider's interactive login page can run.
        webSettings.setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient() {
            // Last page title received. It is empty until onReceivedTitle fires, so a page that
            // finishes before sending a title leaves the dialog title blank.
            String title = "";

            @Override
            public void onProgressChanged(WebView view, int progress) {

                //changes the title bar to show the page title
                if (progress == 100) {
                    // Progress 100 means loading has finished, so the stored page title replaces
                    // the "wait N%" text.
                    d.setTitle(title);
                } else {
                    d.setTitle("wait " + progress + "%");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                d.setTitle(title);
                this.title = title;
            }
        });
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error only changes the dialog title to the error description; the dialog
                // stays open.
                d.setTitle(description);
            }

            // Returning true stops the WebView from loading the redirect itself. Returning false
            // lets it follow ordinary links inside the login pages.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean parsed = false;
                // All three tests must pass. The URL must be non-empty. It must either start with
                // the configured callback URI or carry code as its first query parameter. Its
                // state must match the nonce. A URL containing "?code=" with a different state is
                // logged and loaded like any other page.
                if (!TextUtils.isEmpty(url) && (url.startsWith(act.getString(R.string.oauth_mailru_callback_uri)) || url.contains("?code=")) && hasExpectedState(url)) {
                    parseUriCallback(act, url);
                    // The WebView is destroyed and the dialog closed only after parseUriCallback
                    // has read the code from the URL string.
                    wv.destroy();
                    d.dismiss();
                    parsed = true;
                } else {
                    Log.e("DrabeVio", "okAG uriCallback " + url + " " + new Exception().getStackTrace()[0].toString());
                }
                return parsed;
            }
        });

        // Only the state value is URI-encoded. Uri.getQueryParameter decodes, so in
        // hasExpectedState it gives back exactly serverUpdatedNonceString. The other values are
        // inserted as stored.
        String url = serverUpdatedAddressAuthorize + "redirect_uri=" + act.getString(R.string.oauth_mailru_callback_uri) + "&response_type=code&client_id=" + act.getString(R.string.oauth_mailru_id) + "&scope=" + serverUpdatedScopes + "&display=mobile" + "&state=" + Uri.encode(serverUpdatedNonceString);

        wv.loadUrl(url);
        LinearLayout tLayout = new LinearLayout(act);
        tLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tLayout.addView(wv);
        d.setContentView(tLayout);
        d.show();
    }

    /**
     * Shows any page in the same full-screen dialog setup, without any redirect handling.
     */
    public static void displayDialogWebView(final Activity act, String url, String data  ) {
        final Dialog d = new Dialog(act, android.R.style.Theme);

        WebView wv = new WebView(act);
        wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        wv.clearCache(true);
        wv.clearHistory();
        WebSettings webSettings = wv.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        wv.setWebChromeClient(new WebChromeClient() {
            String title = "";

            @Override
            public void onProgressChanged(WebView view, int progress) {

                //changes the title bar to show the page title
                if (progress == 100) {
                    d.setTitle(title);
                } else {
                    d.setTitle("wait " + progress + "%");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                d.setTitle(title);
                this.title = title;
            }
        });
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                d.setTitle(description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView.
                return false;
            }
        });
        // A non-null url wins. Otherwise data is rendered as HTML with a null base URL, so the
        // markup has no site to resolve relative links against.
        if (url!=null) {
            wv.loadUrl(url);
        } else {
            wv.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }

        LinearLayout tLayout = new LinearLayout(act);
        tLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tLayout.addView(wv);
        d.setContentView(tLayout);
        d.show();
    }
}
