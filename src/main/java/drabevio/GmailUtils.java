/*
 * Runs the Gmail OAuth2 sign-in. getOauthAuthorizeUri builds the consent URL, and
 * displayDialogOauth2 shows it through OauthUtils, whose callback reaches parseUriCallback. That
 * method pulls out the code, and queryAccessToken exchanges it at Google's token endpoint.
 * getUserEmail then fetches the profile and stores the access token, refresh token and expiry
 * under the returned address with App.setTokenForAccount. Last, it reports the address to
 * ActivityLoginScreen. refreshAccessToken later swaps a stored refresh token for a new access
 * token. All requests go through App's shared Volley queue, and the endpoints are read from
 * serverAddress by index.
 */
package drabevio;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import drabevio.activity.ActivityLoginScreen;
import drabevio.oauth.OauthUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;
import com.dratevan.liximail.helper.UrlEncodingHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GmailUtils {

    public static final String serverAddressAuthorize = "https://accounts.google.com/o/oauth2/v2/auth?";
    public static final String serverPostCode = "https://oauth2.googleapis.com/token";
    public static final String serverGetEmailAddress = "https://www.googleapis.com/oauth2/v2/userinfo";
    /**
     * Two scopes separated by a space, full mail access and the email address; the string is
     * URL-encoded into the scope parameter of the authorize URI.
     */
    public static final String serverScopes = "https://mail.google.com/ email";

    /**
     * Same order as MicrosoftUtils: authorize, token, profile, scopes.
     */
    public final static String[] serverAddress = {serverAddressAuthorize, serverPostCode, serverGetEmailAddress, serverScopes};

    /**
     * True for gmail.com and googlemail.com addresses; null gives false.
     */
    public static boolean isSupported(String p) {
        boolean OK = false;
        if (p != null) {
            String accountPart = p.toLowerCase();
            if (accountPart.endsWith("@gmail.com") || accountPart.endsWith("@googlemail.com")) {
                OK = true;
            }
        }
        return OK;
    }

    /**
     * Swaps the code for tokens, then fetches the user's email, which is reported to the login
     * screen.
     */
    static public void queryAccessToken(final String code, final Context act) {
        // Index 1 is the token endpoint.
        String url = serverAddress[1];

        // The request is asynchronous: the method returns at once, and Volley runs the listeners
        // later on the main thread.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String accessToken = json.getString("access_token");
                            // An empty token skips the profile fetch. A missing access_token,
                            // refresh_token or expires_in makes getString or getLong throw, so the
                            // sign-in stops with only a printed stack trace.
                            if (!TextUtils.isEmpty(accessToken)) {
                                //grabs user email
                                getUserEmail(act, accessToken, json.getString("refresh_token"), json.getLong("expires_in"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors from the token exchange show a short toast.
                        Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The parameters are sent form-encoded as the body of the POST.
                Map<String, String> params = new HashMap<String, String>();

                // The client id and secret are read from string resources for every request.
                params.put("client_id", act.getString(R.string.oauth_gmail_id));
                params.put("client_secret", act.getString(R.string.oauth_gmail_secret));

                params.put("code", code);
                params.put("grant_type", "authorization_code");
                // The redirect_uri must match the one in the authorize URI; both come from the
                // same string resource.
                params.put("redirect_uri", act.getString(R.string.oauth_gmail_callback_uri));

                return params;
            }
        };

        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);
        queue.add(postRequest);
    }

    /**
     * Blocking refresh with a 30-second limit; it must run off the main thread. It returns null on
     * any failure or when mAccount is null.
     */
    public static String refreshAccessToken(final String code, final Context act, String mAccount) {
        String url = serverAddress[1];

        // The future serves as both the success and the error listener, so get returns the body or
        // throws an exception that wraps the VolleyError.
        final RequestFuture<String> future = RequestFuture.newFuture();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                future,
                future
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", act.getString(R.string.oauth_gmail_id));
                params.put("client_secret", act.getString(R.string.oauth_gmail_secret));
                // Here the parameter named code holds the refresh token, not an authorization
                // code.
                params.put("refresh_token", code);
                params.put("grant_type", "refresh_token");

                return params;
            }
        };

        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);
        queue.add(postRequest);
        try {
            // A timeout, an HTTP error or malformed JSON all end in the catch below, which makes
            // the method return null.
            String response = future.get(30, TimeUnit.SECONDS);
            JSONObject json = new JSONObject(response);

            String accessToken = json.getString("access_token");
            // With a null mAccount the new token is neither stored nor returned: the method falls
            // through to return null.
            if (!TextUtils.isEmpty(accessToken) && mAccount != null) {
                // Google sends no new refresh token here: the old one is kept.
                App.setTokenForAccount(act, mAccount, accessToken, code, json.getLong("expires_in"), App.TYPE_GMAIL);
                return accessToken;
            }
        } catch (Exception e) {
            Log.e("DrabeVio", "okAG ERRROR refreshing Token " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * GETs the user profile with the access token as a Bearer header. When the answer has an
     * email, it stores all three token values under that address as TYPE_GMAIL and reports the
     * address to a login screen.
     */
    static public void getUserEmail(final Context act, final String accessToken, final String refreshToken, final long expiresIn) {

        String queryUserName = serverAddress[2];

        StringRequest postRequest = new StringRequest(Request.Method.GET, queryUserName,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String emailAdress = null;
                            // With no email field, emailAdress stays null and nothing is stored or
                            // reported.
                            if (json.has("email")) {
                                emailAdress = json.getString("email");
                            }
                            if (!TextUtils.isEmpty(emailAdress)) {
                                App.setTokenForAccount(act, emailAdress, accessToken, refreshToken, expiresIn, App.TYPE_GMAIL);
                                // Other contexts only store the tokens.
                                if (act instanceof ActivityLoginScreen) {
                                    ((ActivityLoginScreen) act).onEmailTokenReady(emailAdress);
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed profile JSON shows a toast only on the login screen;
                            // elsewhere it is silent.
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

                        // networkResponse is null when the server sent no answer, as on a timeout;
                        // then only the stack trace and the toast remain.
                        if (error.networkResponse != null) {
                            // The error body is decoded with the platform's default charset.
                            Log.e("DrabeVio", "okAG ERROR CODE: " + error.networkResponse.statusCode + " data: " + new String(error.networkResponse.data) + " " + new Exception().getStackTrace()[0]);
                        }
                        Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // The token goes in a header rather than in parameters, because this is a GET.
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
     * For a callback ending in "?code=abc", queryAccessToken("abc") runs. A callback without a
     * code, such as one that carries only an error parameter, shows the whole URI in a toast.
     */
    static public void parseUriCallback(Activity act, String uri) {
        Uri uriData = Uri.parse(uri);
        if (uriData != null) {
            String code = uriData.getQueryParameter("code");
            if (code != null) {
                queryAccessToken(code, act);
            } else {
                Toast.makeText(act, "Error " + uriData.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * access_type=offline and prompt=consent make Google send a refresh token on every sign-in.
     */
    static public String getOauthAuthorizeUri(Activity act, String email) {
        // serverAddress[0] already ends in '?', so the first parameter needs no '&'. login_hint is
        // added only for a non-null email. The callback URI, the email and the scopes are
        // URL-encoded, while the client id is inserted as it is.
        return serverAddress[0] + "redirect_uri=" + UrlEncodingHelper.encodeUtf8(getOauthCallBackUri(act)) + "&response_type=code&client_id=" + act.getString(R.string.oauth_gmail_id) + (email != null ? "&login_hint=" + UrlEncodingHelper.encodeUtf8(email) : "") + "&scope=" + UrlEncodingHelper.encodeUtf8(serverAddress[3]) + "&access_type=offline&prompt=consent";
    }

    static public String getOauthCallBackUri(final Activity act) {
        return act.getString(R.string.oauth_gmail_callback_uri);
    }

    /**
     * Adapts this class's parser to the shared dialog; the address goes to the login screen, not
     * to a success callback.
     */
    static public OauthUtils.Oauth2CallbackParser getOauthCallBack() {

        // callBackUri and sucessCallback are ignored; a successful sign-in is reported through
        // getUserEmail instead.
        return new OauthUtils.Oauth2CallbackParser() {
            @Override
            public void parseUriCallback(Activity act, String uri, String callBackUri, OauthUtils.ActivitySucessCallBack sucessCallback) {
                GmailUtils.parseUriCallback(act, uri);
            }
        };
    }

    /**
     * @param alreadyTyped the address already has Gmail tokens stored (type 1): while they are
     *                     valid the address is reported without the dialog.
     */
    public static void displayDialogOauth2(final Activity act, String emailHint, boolean alreadyTyped) {
        // If the stored tokens are no longer authorized, the dialog opens even when alreadyTyped
        // is true.
        if (alreadyTyped && App.isOauthAuthorized(act, emailHint)) {
            if (act instanceof ActivityLoginScreen) {
                ((ActivityLoginScreen) act).onEmailTokenReady(emailHint);
            }
            return;
        }
        // The dialog loads the authorize URI and passes the callback that matches the callback URI
        // to this class's parser.
        OauthUtils.getDialogBrowserOauth2(act, getOauthAuthorizeUri(act, emailHint), getOauthCallBackUri(act), getOauthCallBack(), null).show();
    }

    public static AccountSetupBasics.Provider getProvider(Activity act) {
        // Always looks up the provider for the fixed domain gmail.com, including for
        // googlemail.com addresses.
        return AccountSetupBasics.findProviderForDomain(act, "gmail.com", false);
    }

}
