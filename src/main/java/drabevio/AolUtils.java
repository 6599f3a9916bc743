/*
 * Runs an OAuth 2 authorization-code login in a WebView dialog and manages the resulting tokens
 * through the app's shared Volley queue. displayDialogOauth2 opens the authorize URL. When the
 * page redirects to the callback URI, parseUriCallback extracts the code, clears cookies and calls
 * queryAccessToken, which posts the code to the token endpoint. refreshAccessToken trades a
 * refresh token synchronously and stores the new token with App.setTokenForAccount. getUserEmail
 * reads the account address with a bearer token and stores the tokens under it. Endpoints are
 * picked by index from a shared array.
 */
package drabevio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import drabevio.activity.ActivityLoginScreen;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;

import java.util.HashMap;
import java.util.Map;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AolUtils {
    public static final boolean isOauth2Supported = false;//true to enable AOL / Yahoo OAuth 2

    /**
     * Order of serverAddressUpdated matters: index 0 authorize, 1 token, 2 profile, 3 scope, and
     * every method reads by index.
     */
    public static final String serverUpdatedAddressAuthorize = " https://api.screenname.aol.com/auth/authorize?";

    public static final String serverUpdatedGetEmailAddress = "https://outlook.office.com/api/v2.0/me";
    public static final String serverUpdatedPostCode = " https://api.login.yahoo.com/oauth2/get_token";

    public static final String serverUpdatedScopes = "mail-x";

    /**
     * Built once when the class loads, so every authorize URL in one process carries the same
     * nonce, and a new process gets a new random suffix.
     */
    public static final String serverUpdatedNonceString  = "abracadabra_Str"+(new SecureRandom().nextLong());
    public static final String[] serverAddressUpdated = {
        serverUpdatedAddressAuthorize,
        serverUpdatedPostCode,
        serverUpdatedGetEmailAddress,
        serverUpdatedScopes
    };
    /**
     * Same array object as serverAddressUpdated, not a copy, so both names see the same entries.
     */
    public static final String[] serverAddress = serverAddressUpdated;


    public static AccountSetupBasics.Provider getProvider(Activity act)
    {
        return  AccountSetupBasics.findProviderForDomain(act, "aol.com", false);}

    /**
     * "aol.com" gives true; "mail.aol.com" and null give false, since only the host prefix is
     * checked.
     */
    public static boolean isDomain(String host) {
        return (host != null && host.startsWith("aol."));
    }

    public static boolean isYahooAccount(String account)
    {
        if (Patterns.EMAIL_ADDRESS.matcher(account).matches())
        {
            account = account.toLowerCase();
            if (account.endsWith("@yahoo.com") || account.endsWith("@yahoo.es"))
            {
                return true;
            }

        }
        return false;
    }

    /**
     * Trades an authorization code for tokens in the background. The access token is read only to
     * check that it is present and is not stored. JSON errors are printed and shown in a toast.
     */
    public static void queryAccessToken(String code, final Context act)
    {
        // Request a string response from the provided URL.
        StringRequest postRequest = new StringRequest(Request.Method.POST,serverAddressUpdated[1], new Response.Listener<String>()
        {
            // Volley delivers on the main thread, which the Toast calls in both listeners rely on.
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // Presence check only: a missing key throws JSONException and ends in the
                    // error toast.
                    obj.getString("access_token");
                    Log.e("DrabeVio", "okAG REsponse received " + new Exception().getStackTrace()[0].toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(act, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams()
            {
                // Called by Volley when it builds the POST body; the map is sent form-encoded.
                Map<String, String> params = new HashMap<String, String>();
                params.put("client_id", act.getString(R.string.oauth_yahoo_id));
                params.put("client_secret", act.getString(R.string.oauth_yahoo_secret));
                params.put("code", code);
                params.put("grant_type", "authorization_code");
                params.put("redirect_uri", act.getString(R.string.oauth_yahoo_callback_uri));

                return params;
            }

        };


        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);

        queue.add(postRequest);



    }

    /**
     * Blocks the calling thread for up to 30 seconds. Returns the new access token, or null on
     * timeout, network or JSON error, an empty token or a null mAccount. The code argument is sent
     * as the refresh token and stored again as the account's refresh token.
     */
    public static String refreshAccessToken(final String code, final Context act, String mAccount)
    {
        // Request a string response from the provided URL.
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future is both success and error listener, so get() either returns the body or
        // throws, and both cases land in the catch below.
        StringRequest postRequest = new StringRequest(Request.Method.POST,serverAddressUpdated[1], future,future) {
           @Override
           protected Map<String, String> getParams()
           {
               Map<String, String> params = new HashMap<String, String>();
               params.put("client_id", act.getString(R.string.oauth_yahoo_id));
               params.put("client_secret", act.getString(R.string.oauth_yahoo_secret));
               params.put("redirect_uri", act.getString(R.string.oauth_yahoo_callback_uri));
               params.put("refresh_token", code);
               params.put("grant_type", "refresh_token");


               return params;
           }

       };


        // The app's one RequestQueue.
        RequestQueue queue = App.getRequestQueue(act);

        queue.add(postRequest);
        try {
            // Volley posts the result to the main thread, so calling this from the main thread
            // would just wait out the 30 seconds.
            String response = future.get(30, TimeUnit.SECONDS);
            JSONObject obj = new JSONObject(response);
            String token = obj.getString("access_token");
            if (!TextUtils.isEmpty(token) && mAccount!=null)
            {
               // expires_in is read before the store runs, so a response without it throws, stores
               // nothing and yields null.
               App.setTokenForAccount(act,mAccount,token,code,obj.getLong("expires_in"),App.TYPE_YAHOO);
               return token;
            }
        } catch (Exception e)
        {
            Log.e("DrabeVio", "okAG ERRROR refreshing Token "+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Fetches the signed-in account's address with the access token. On success it saves all three
     * token values under that address and, for a login screen caller, reports the address. Nothing
     * is returned, and failures only show a toast.
     */
    public static void getUserEmail(final Context act, final String accessToken, final String refreshToken, final long expiresIn)
    {
        // Request a string response from the provided URL.
        String userEmailUrl = AolUtils.serverAddress[2];
        StringRequest postRequest = new StringRequest(Request.Method.GET,userEmailUrl, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response) {
                    try
                    {
                        JSONObject obj = new JSONObject(response);
                        String emailAdress = null;
                        // Two response shapes are accepted: a top-level EmailAddress, or an emails
                        // object with an account field.
                        if (obj.has("EmailAddress"))
                        {
                            emailAdress = obj.getString("EmailAddress");
                        }else if(obj.has("emails"))
                        {
                            JSONObject emails = obj.getJSONObject("emails");
                            if (emails!=null && emails.has("account"))
                            {
                                emailAdress = emails.getString("account");
                            }
                        }
                        // An empty or missing address ends the call silently, with no store and no
                        // notice.
                        if (!TextUtils.isEmpty(emailAdress) )
                        {
                            App.setTokenForAccount(act,emailAdress,accessToken,refreshToken,expiresIn,App.TYPE_YAHOO);

                            if(act instanceof ActivityLoginScreen)
                            {
                                ((ActivityLoginScreen)act).onEmailTokenReady(emailAdress);
                            }
                        }
                    } catch (JSONException e) {

                        // JSON failures are shown only on the login screen, while network failures
                        // below always toast.
                        if(act instanceof ActivityLoginScreen)
                        {
                            Toast.makeText(act, "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    error.printStackTrace();
                    // networkResponse is null for failures with no HTTP reply, such as timeouts,
                    // so status and body are logged only when present.
                    if (error.networkResponse!=null)
                    {
                        Log.e("DrabeVio", "okAG ERROR CODE: "+error.networkResponse.statusCode+" data: "+new String(error.networkResponse.data)+" "+new Exception().getStackTrace()[0].toString());
                    }
                    Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            ) {
                // The bearer token goes in the request headers; odata.metadata=none asks for plain
                // JSON without metadata fields.
                @Override
                public Map<String, String> getHeaders()
                {
                    Map<String, String>  params = new HashMap<String, String> ();
                    params.put("Authorization", "Bearer "+accessToken);
                    params.put("Accept", "application/json; odata.metadata=none");

                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", "Bearer "+accessToken);
                    params.put("Accept", "application/json");
                    return params;
                }

            };


        RequestQueue queue = App.getRequestQueue(act);

        queue.add(postRequest);
    }

    /**
     * Handles the redirect URL caught by the login WebView. A code parameter starts the token
     * exchange; without one, for example when the provider redirects with an error, the whole URI
     * is shown in a toast.
     */
    public static void parseUriCallback(Activity act, String url)
    {
        Uri uriData = Uri.parse(url);
        if (uriData!=null)
        {
            String code = uriData.getQueryParameter("code");
            if (code!=null)
            {
                // Cookies are cleared before the exchange so the next login dialog does not reuse
                // this web session.
                clearCookies(act);
                queryAccessToken(code,act);
            }
            else
            {
                Toast.makeText(act, "Error "+uriData.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * API 22 and later use the asynchronous removeAllCookies plus flush to persist. Older versions
     * go through CookieSyncManager, whose sync writes the removal to storage.
     */
    public static void clearCookies(Context act)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(act);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public interface CallBackAccessToken
    {
        void sucess();
        void error(String msg);
    }

    /**
     * Shows a full-screen dialog whose WebView loads the authorize URL. The redirect to the
     * configured callback URI is caught before it loads, handed to parseUriCallback, and closes
     * the dialog. Other pages load normally, and progress or errors show in the dialog title.
     */
    public static void displayDialogOauth2(final Activity act)
    {
        final String callBackUri = act.getString(R.string.oauth_yahoo_callback_uri);
        // Built by plain concatenation: serverAddress[0] already ends in "?", and the scope and
        // nonce come from serverAddress[3] and the static nonce.
        String m_strUrl = serverAddress[0]+"redirect_uri="+ callBackUri+"&response_type=code&client_id="+ act.getString(R.string.oauth_yahoo_id)+"&scope="+ serverAddress[3]+"&nonce="+ serverUpdatedNonceString;
        final Dialog dialog = new Dialog(act, android.R.style.Theme);
        final WebView webView = new WebView(act);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        // Starts without cached pages or history, and form data and passwords are not saved.
        webView.clearCache(true);
        webView.clearHistory();
        WebSettings websettings = webView.getSettings();
        websettings.setLoadWithOverviewMode(true);
        websettings.setSaveFormData(false);
        websettings.setSavePassword(false);
        websettings.setJavaScriptEnabled(true);
        // The title reads "wait N%" while loading; at 100 it shows the last page title received,
        // kept in the title field.
        webView.setWebChromeClient(new WebChromeClient()
        {
            String title="";

            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                if (progress==100)
                {
                    dialog.setTitle(title);
                }
                else
                {
                    dialog.setTitle("wait "+progress+"%");
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                dialog.setTitle(title);

                this.title  = title;
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                dialog.setTitle(description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                boolean result = false;
                // A prefix match on the callback URI catches the redirect whatever query
                // parameters it carries.
                if (!TextUtils.isEmpty(url) && url.startsWith(callBackUri))
                {
                    parseUriCallback(act, url);
                    webView.destroy();
                    dialog.dismiss();
                    // Returning true stops the WebView from loading the callback URL itself.
                    result = true;
                }
                else
                {
                    Log.e("DrabeVio", "okAG uriCallback " + url + " " + new Exception().getStackTrace()[0].toString());
                }
                // false lets the WebView load every other URL normally.
                return result;
            }

        });
        // Both clients are attached before the first load, so the first redirect is already
        // intercepted.
        webView.loadUrl(m_strUrl);
        LinearLayout.LayoutParams paramsWeb = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout wv = new LinearLayout(act);
        wv.setLayoutParams(paramsWeb);

        wv.addView(webView);
        dialog.setContentView(wv);

        dialog.show();
    }
}
