/*
 * Runs the Microsoft OAuth2 authorization-code flow for mail accounts, plus the checks that decide
 * which addresses it applies to. displayDialogOauth2 builds the authorize URL and passes it, with
 * the callback URI and a parser, to OauthUtils' browser dialog. The parser forwards the redirect
 * to parseUriCallback, which starts queryAccessToken. Its success chains into getUserEmail, which
 * hands the tokens over under the address it finds and then calls the success callback.
 * refreshAccessToken renews an access token and waits for the result. Every endpoint and the scope
 * list are read by index from serverAddress, so all methods depend on that array's four-slot
 * layout.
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

public class MicrosoftUtils {

    public static final String serverDeprecatedPostCode = "https://login.live.com/oauth20_token.srf";
    public static final String serverDeprecatedAddressAuthorize = "https://login.live.com/oauth20_authorize.srf?";
    public static final String serverDeprecatedGetEmailAddress = "https://apis.live.net/v5.0/me";
    public static final String serverDeprecatedScopes = "wl.basic wl.emails offline_access openid profile email wl.imap wl.offline_access";

    public static final String serverUpdatedPostCode = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    public static final String serverUpdatedAddressAuthorize = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?";
    public static final String serverUpdatedGetEmailAddress = "https://outlook.office.com/api/v2.0/me";
    public static final String serverUpdatedScopes = "offline_access openid profile email https://outlook.office.com/Mail.ReadWrite https://outlook.office.com/Mail.Send https://outlook.office.com/Contacts.ReadWrite";

    /**
     * Both arrays keep the same slot order: 0 authorize URL, 1 token URL, 2 profile URL, 3 scopes.
     * The methods below index by that order.
     */
    public static final String[] serverAddressUpdated = {serverUpdatedAddressAuthorize, serverUpdatedPostCode, serverUpdatedGetEmailAddress, serverUpdatedScopes};
    public static final String[] serverAddressDeprecated = {serverDeprecatedAddressAuthorize, serverDeprecatedPostCode, serverDeprecatedGetEmailAddress, serverDeprecatedScopes};

    /**
     * The one set the methods actually read. Pointing this at the other array switches all four
     * values together.
     */
    public final static String[] serverAddress = serverAddressDeprecated;

    public static boolean isSupported(String p) {
        boolean OK = false;
        if (p != null) {
            String accountPart = p.toLowerCase();
            if (accountPart.contains("@hotmail.") || accountPart.contains("@outlook.") || accountPart.contains("@live.") || accountPart.contains("@msn.")) {
                OK = true;
            }
        }
        return OK;
    }

    public static boolean isDomain(String p) {
        return isSupported("@" + p);
    }

    /**
     * Requires both a full match of Android's email pattern and a supported domain; null or
     * malformed input gives false.
     */
    public static boolean isValidAccount(String p) {
        boolean OK = false;
        if (p != null) {
            if (Patterns.EMAIL_ADDRESS.matcher(p).matches()) {
                String accountPart = p.toLowerCase();
                OK = isSupported(accountPart);
            }
        }
        return OK;
    }

    /**
     * Asynchronously exchanges an authorization code for tokens. On success it starts getUserEmail
     * with the access token, refresh token and expiry from the same reply, passing sucessCallback
     * along untouched.
     */
    static public void queryAccessToken(final String code, final Context act, final OauthUtils.ActivitySucessCallBack sucessCallback) {
        String url = serverAddress[1];

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // access token
                        // expire
                        // refresh
                        // token type : barrer
                        try {
                            JSONObject json = new JSONObject(response);
                            String accessToken = json.getString("access_token");
                            // A missing refresh_token or expires_in throws JSONException here, so
                            // getUserEmail is skipped and only a stack trace is printed. An empty
                            // access token also ends the flow without any message.
                            if (!TextUtils.isEmpty(accessToken)) {
                                //grabs user email
                                getUserEmail(act, accessToken, json.getString("refresh_token"), json.getLong("expires_in"), sucessCallback);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every failure, with or without an HTTP reply, shows only the error
                        // message.
                        Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {


            // Volley reads this while building the form body, so the Context must still be usable
            // at that point.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("client_id", act.getString(R.string.oauth_microsoftclient_id));
                params.put("client_secret", act.getString(R.string.oauth_microsoftclient_secret));

                params.put("code", code);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", act.getString(R.string.oauth_microsoft_callback_uri));

                return params;
            }
        };

        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);
        queue.add(postRequest);

    }

    /**
     * Blocks the calling thread for up to 30 seconds while the refresh token is posted. On success
     * it hands the new access token to App.setTokenForAccount together with the old refresh token,
     * then returns the access token. It returns null on any exception, an empty token, or a null
     * mAccount.
     */
    public static String refreshAccessToken(final String code, final Context act, String mAccount) {
        String url = serverAddress[1];

        final RequestFuture<String> future = RequestFuture.newFuture();

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                future,
                future
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", act.getString(R.string.oauth_microsoftclient_id));
                params.put("client_secret", act.getString(R.string.oauth_microsoftclient_secret));
                params.put("redirect_uri", act.getString(R.string.oauth_microsoft_callback_uri));
                params.put("refresh_token", code);
                params.put("grant_type", "refresh_token");

                return params;
            }
        };

        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);
        queue.add(postRequest);
        try {
            String response = future.get(30, TimeUnit.SECONDS);
            JSONObject json = new JSONObject(response);

            String accessToken = json.getString("access_token");
            if (!TextUtils.isEmpty(accessToken) && mAccount != null) {
                // The old refresh token is kept.
                App.setTokenForAccount(act, mAccount, accessToken, code, json.getLong("expires_in"), App.TYPE_MICROSOFT);
                return accessToken;

            }
        } catch (Exception e) {
            Log.e("DrabeVio", "okAG ERRROR refreshing Token " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the signed-in address with the bearer token. When one is found, it passes the
     * address with all token data to App.setTokenForAccount before calling sucessCallback.sucess,
     * so the callback always runs after the tokens have been handed over.
     */
    static public void getUserEmail(final Context act, final String accessToken, final String refreshToken, final long expiresIn, final OauthUtils.ActivitySucessCallBack sucessCallback) {

        String queryUserName = serverAddress[2];


        StringRequest postRequest = new StringRequest(Request.Method.GET, queryUserName,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String emailAdress = null;
                            // The top-level EmailAddress field is checked first, and the nested
                            // emails.account field is the fallback. With neither, the address
                            // stays null.
                            if (json.has("EmailAddress")) {
                                emailAdress = json.getString("EmailAddress");
                            } else if (json.has("emails")) {
                                JSONObject jsonEmail = json.getJSONObject("emails");
                                if (jsonEmail != null && jsonEmail.has("account")) {
                                    emailAdress = jsonEmail.getString("account");
                                }
                            }
                            // If no address is found, no callback runs at all, neither success nor
                            // error.
                            if (!TextUtils.isEmpty(emailAdress)) {
                                App.setTokenForAccount(act, emailAdress, accessToken, refreshToken, expiresIn, App.TYPE_MICROSOFT);
                                sucessCallback.sucess(emailAdress);
                            }


                        } catch (JSONException e) {

                            // Parse errors are shown only on the login screen; elsewhere they pass
                            // silently.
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
                        Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            // The access token is sent as a bearer Authorization header, and the Accept value asks
            // for JSON.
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
     * Starts the code exchange when the redirect carries a code query parameter; otherwise it
     * shows the whole URI in a toast.
     */
    static public void parseUriCallback(Activity act, String uri, OauthUtils.ActivitySucessCallBack sucessCallback) {
        Uri uriData = Uri.parse(uri);
        if (uriData != null) {
            String code = uriData.getQueryParameter("code");
            if (code != null) {
                queryAccessToken(code, act, sucessCallback);
            } else {
                Toast.makeText(act, "Error " + uriData.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the authorize URL from serverAddress[0]. The login_hint parameter is added, UTF-8
     * encoded, only when email is non-null. The scope list from serverAddress[3] is appended as
     * stored.
     */
    static public String getOauthAuthorizeUri(Activity act, String email) {

        return serverAddress[0] + "redirect_uri=" + getOauthCallBackUri(act) + "&response_type=code&client_id=" + act.getString(R.string.oauth_microsoftclient_id) + (email != null ? "&login_hint=" + UrlEncodingHelper.encodeUtf8(email) : "") + "&scope=" + serverAddress[3];
    }

    static public String getOauthCallBackUri(final Activity act) {
        return act.getString(R.string.oauth_microsoft_callback_uri);
    }

    /**
     * Adapter for OauthUtils: it ignores its callBackUri argument and sends the redirect straight
     * to parseUriCallback.
     */
    static public OauthUtils.Oauth2CallbackParser getOauthCallBack() {

        return new OauthUtils.Oauth2CallbackParser() {
            @Override
            public void parseUriCallback(Activity act, String uri, String callBackUri, OauthUtils.ActivitySucessCallBack sucessCallback) {
                MicrosoftUtils.parseUriCallback(act, uri, sucessCallback);
            }
        };
    }

    public static void displayDialogOauth2(final Activity act, String email, final OauthUtils.ActivitySucessCallBack sucessCallback) {

        // The dialog is built by OauthUtils.getDialogBrowserOauth2 and shown immediately.
        OauthUtils.getDialogBrowserOauth2(act,getOauthAuthorizeUri(act,email),getOauthCallBackUri(act),getOauthCallBack(),sucessCallback).show();
    }

    /**
     * Looks up the setup provider entry for the outlook.com domain.
     */
    public static AccountSetupBasics.Provider getProvider(Activity act) {
        return AccountSetupBasics.findProviderForDomain(act, "outlook.com", false);
    }

}
