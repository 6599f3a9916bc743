/*
 * Runs a Yahoo OAuth2 sign-in and token upkeep over Volley. getOauthAuthorizeUri builds the
 * authorize URL that displayDialogOauth2 opens; the redirect comes back through getOauthCallBack
 * to parseUriCallback, which pulls out the code and hands it to queryAccessToken for an
 * asynchronous token exchange. refreshAccessToken trades a refresh token synchronously and stores
 * the result with App.setTokenForAccount, and getUserEmail resolves the account address from the
 * userinfo endpoint before storing the tokens under it. All requests go through the app's shared
 * RequestQueue, and every endpoint and the scope are read by index from serverAddress.
 */
package drabevio;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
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

public class YahooUtils {

    /**
     * Gives false for every input, including null.
     */
    public static boolean isSupported(String emailDomain) {
        if (emailDomain != null)
            emailDomain = emailDomain.toLowerCase();
        return false;
    }

    public static boolean isValidAccount(String account) {
        // Needs a non-null string that matches the platform email pattern and also passes
        // isSupported; the null check comes first so the matcher never sees null.
        return account != null && Patterns.EMAIL_ADDRESS.matcher(account).matches() && isSupported(account);
    }

    /**
     * The authorize URL ends in "?" so getOauthAuthorizeUri can append its query parameters
     * directly.
     */
    public static final String serverUpdatedAddressAuthorize = "https://api.login.yahoo.com/oauth2/request_auth?";
    public static final String serverUpdatedPostCode = " https://api.login.yahoo.com/oauth2/get_token";
    public static final String serverUpdatedGetEmailAddress = "https://api.login.yahoo.com/openid/v1/userinfo";
    public static final String serverUpdatedScopes = "mail-x";
    /**
     * Built once per process at class initialization from a SecureRandom long.
     */
    public static final String serverUpdatedNonceString = "abracadabra_Str" + new java.security.SecureRandom().nextLong();

    /**
     * Index order that the methods below rely on: 0 authorize URL, 1 token endpoint, 2 userinfo
     * endpoint, 3 scope.
     */
    public static final String[] serverAddressUpdated = {serverUpdatedAddressAuthorize, serverUpdatedPostCode, serverUpdatedGetEmailAddress, serverUpdatedScopes};
    /**
     * Refers to the same array object as serverAddressUpdated.
     */
    public static final String[] serverAddress = serverAddressUpdated;


    /**
     * Trades an authorization code for a token asynchronously. Network errors and JSON failures
     * show a toast.
     */
    public static void queryAccessToken(final String code, final Context act) {
        // Index 1 is the token endpoint, shared with refreshAccessToken.
        String url = serverAddress[1];
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mobject = new JSONObject(response);
                            final String accessToken = mobject.getString("access_token");
                            // Logged at error level together with the current stack frame; a
                            // missing access_token field lands in the catch below instead.
                            Log.e("DrabeVio", "okAG REsponse received " + (new Exception().getStackTrace()[0]).toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(act, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("client_id", act.getString(R.string.oauth_yahoo_id));
                params.put("client_secret", act.getString(R.string.oauth_yahoo_secret));
                params.put("code", code);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", act.getString(R.string.oauth_yahoo_callback_uri));
                return params;
            }

        };
        // Callbacks arrive later on Volley's delivery thread, so this method returns before any
        // result exists.
        RequestQueue queue = App.getRequestQueue(act);
        queue.add(postRequest);
    }


    /**
     * Blocks the calling thread for up to 30 seconds and returns the new access token, or null on
     * timeout, interruption, HTTP error, bad JSON, an empty token or a null mAccount. The code
     * argument is the refresh token.
     */
    public static String refreshAccessToken(final String code, final Context act, String mAccount) {
        String url = serverAddress[1];
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future acts as both success and error listener, so future.get returns the body or
        // throws with the Volley error inside.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, future, future) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("client_id", act.getString(R.string.oauth_yahoo_id));
                params.put("client_secret", act.getString(R.string.oauth_yahoo_secret));
                params.put("redirect_uri", act.getString(R.string.oauth_yahoo_callback_uri));
                params.put("refresh_token", code);
                params.put("grant_type", "refresh_token");
                return params;
            }

        };
        // Every call shares the app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);
        queue.add(postRequest);
        try {
            String response = future.get(30, TimeUnit.SECONDS); // Blocks for at most 30 seconds.
            JSONObject mobject = new JSONObject(response);
            final String accessToken = mobject.getString("access_token");
            if (!TextUtils.isEmpty(accessToken) && mAccount != null) {
                // Stores the token under the same type that getUserEmail uses.
                App.setTokenForAccount(act, mAccount, accessToken, code, mobject.getLong("expires_in"), App.TYPE_YAHOO);
                return accessToken;
            }
        } catch (Exception e) {
            Log.e("DrabeVio", "okAG ERRROR refreshing Token " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Success and failure callback pair; error carries a message text.
     */
    public interface CallBackAccessToken {
        void sucess();

        void error(String err);
    }


    /**
     * Fetches the signed-in address from serverAddress[2]. The address is taken from
     * "EmailAddress", else "emails.account", else "email", and the tokens are stored only when one
     * is found.
     */
    public static void getUserEmail(final Context act, final String accessToken, final String refreshToken, final long expiresIn) {
        String queryUserName = serverAddress[2];
        // A GET whose only credential is the bearer token added in getHeaders.
        StringRequest postRequest = new StringRequest(Request.Method.GET, queryUserName, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mobject = new JSONObject(response);
                    String emailAdress = null;
                    if (mobject.has("EmailAddress")) {
                        emailAdress = mobject.getString("EmailAddress");
                    } else if (mobject.has("emails")) {
                        // "emails" is read as a JSON object; if the server sends an array here,
                        // getJSONObject throws and the catch below handles it.
                        JSONObject arr = mobject.getJSONObject("emails");
                        if (arr != null) {
                            if (arr.has("account")) {
                                emailAdress = arr.getString("account");
                            }
                        }
                    } else if (mobject.has("email")) {
                        emailAdress = mobject.getString("email");
                    }
                    // With no address found nothing is stored, no callback runs and no error is
                    // shown.
                    if (!TextUtils.isEmpty(emailAdress)) {
                        App.setTokenForAccount(act, emailAdress, accessToken, refreshToken, expiresIn, App.TYPE_YAHOO);
                        // Only a login screen is told the address; other contexts just get the
                        // stored tokens.
                        if (act instanceof ActivityLoginScreen) {
                            ((ActivityLoginScreen) act).onEmailTokenReady(emailAdress);
                        }
                    }
                } catch (JSONException e) {
                    // JSON errors are shown only on the login screen, whereas network errors below
                    // show a toast on any context.
                    if (act instanceof ActivityLoginScreen)
                        Toast.makeText(act, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (error.networkResponse != null) {
                    // The response body is decoded with the platform default charset for the log.
                    Log.e("DrabeVio", "okAG ERROR CODE: " + error.networkResponse.statusCode + " data: " + new String(error.networkResponse.data) + " " + (new Exception().getStackTrace()[0]).toString());
                }
                Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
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

        // add it to the RequestQueue
        App.getRequestQueue(act).add(postRequest);
    }


    public static void parseUriCallback(Activity act, String uriStr) {
        // Reads the "code" query parameter of the redirect; without it, as when the user declines,
        // the full URI is shown in a toast.
        Uri uriData = Uri.parse(uriStr);
        if (uriData != null) {
            String codeYahoo = uriData.getQueryParameter("code");
            if (codeYahoo != null) {
                queryAccessToken(codeYahoo, act);
            } else {
                Toast.makeText(act, "Error " + uriData.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Example with a hint: serverAddress[0] +
     * "redirect_uri=<callback>&response_type=code&client_id=<id>&login_hint=user%40example.com&scope=mail-x".
     * Only the login hint is URL-encoded, and with a null emailAddress the login_hint part is left
     * out.
     */
    public static String getOauthAuthorizeUri(Activity act, String emailAddress) {
        return serverAddress[0] + "redirect_uri=" + getOauthCallBackUri(act) + "&" + "response_type=code&client_id=" + act.getString(R.string.oauth_yahoo_id)
                + ((emailAddress != null) ? "&login_hint=" + UrlEncodingHelper.encodeUtf8(emailAddress) : "") + "&scope=" + serverAddress[3];
    }

    public static String getOauthCallBackUri(Activity act) {
        return act.getString(R.string.oauth_yahoo_callback_uri);
    }

    /**
     * Adapter for OauthUtils: passes only act and url on, leaving uriCall and sucessCallback
     * unused by this parser.
     */
    public static OauthUtils.Oauth2CallbackParser getOauthCallBack() {
        return new OauthUtils.Oauth2CallbackParser() {
            @Override
            public void parseUriCallback(Activity act, String url, String uriCall, OauthUtils.ActivitySucessCallBack sucessCallback) {
                YahooUtils.parseUriCallback(act, url);
            }
        };
    }


    /**
     * Builds the OauthUtils browser dialog at the authorize URL with this class's callback URI and
     * parser, hands sucessCallback through, and shows it at once.
     */
    public static void displayDialogOauth2(Activity act, String emailAddress, OauthUtils.ActivitySucessCallBack sucessCallback) {
        OauthUtils.getDialogBrowserOauth2(act,
                getOauthAuthorizeUri(act, emailAddress),
                getOauthCallBackUri(act),
                getOauthCallBack(), sucessCallback
        ).show();
    }

    /**
     * Looks up the provider settings stored for "yahoo.com" through AccountSetupBasics, whatever
     * address the user typed.
     */
    public static AccountSetupBasics.Provider getProvider(Activity act) {
        return AccountSetupBasics.findProviderForDomain(act, "yahoo.com", false);
    }

    /**
     * A case-sensitive prefix check: "yahoo.co.uk" and "ymail.com" pass, while "Yahoo.com" and
     * "mail.yahoo.com" do not.
     */
    public static boolean isDomain(String domain) {
        return domain != null && (domain.startsWith("yahoo.") || domain.startsWith("ymail.") || domain.startsWith("rocketmail."));
    }
}
