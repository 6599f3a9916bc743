/*
 * Runs an OAuth2 implicit-grant sign-in for one mail domain, plus the token requests that go with
 * it. getOauthAuthorizeUri builds the authorize address and displayDialogOauth2 opens it in the
 * OauthUtils browser dialog. The parser from getOauthCallBack routes the redirect to
 * parseUriCallback, which reads access_token and expires_in and passes them to getUserEmail.
 * getUserEmail looks up the owner's address, passes it and the token to App.setTokenForAccount,
 * then calls the success callback. refreshAccessToken and queryAccessToken both POST to the token
 * endpoint, and every request goes through the queue from App.getRequestQueue.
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

public class YandexUtils {

	public static boolean isSupported(String account) {
		return account == null ? false:account.toLowerCase().contains("@yandex.");
	}

	public static boolean isDomain(String serverStr) {
		return isSupported("@" + serverStr);
	}


	/**
	 * Ends in "?" so getOauthAuthorizeUri can append its query fields directly.
	 */
	public static final String addressAuthorize = "https://oauth.yandex.com/authorize?";
	public static final String serverUpdatedGetEmailAddress ="https://passport.yandex.com/profile?";
	/**
	 * Token endpoint shared by queryAccessToken and refreshAccessToken.
	 */
	public static final String serverUpdatedPostCode ="https://oauth.yandex.com/token";

	public static boolean isValidAccount(String text) {
		return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches() && isSupported(text);
	}

	/**
	 * Queues a POST with grant_type authorization_code and returns before any reply arrives; the
	 * caller gets no result, and failures reach only the log.
	 */
	public static void queryAccessToken(final String code, final Context act) {
		String url = serverUpdatedPostCode;

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json = new JSONObject(response);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						if (error.networkResponse != null) {
							// Logs the HTTP status and raw error body; getStackTrace()[0] of a
							// fresh Exception adds the current method and line to the message.
							Log.e("MailOauth", "okAG ERROR CODE: " + error.networkResponse.statusCode + " data: " + new String(error.networkResponse.data) + " " + (new Exception()).getStackTrace()[0].toString());
						}
					}
				}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Authorization", "Bearer " + code);
				params.put("Accept", "application/json");
				params.put("client_id", act.getString(R.string.oauth_yandex_id));
				params.put("client_secret", act.getString(R.string.oauth_yandex_secret));
				params.put("redirect_uri", act.getString(R.string.oauth_yandex_callback_uri));
				params.put("access_token", code);
				return params;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("client_id", act.getString(R.string.oauth_yandex_id));
				params.put("client_secret", act.getString(R.string.oauth_yandex_secret));
				params.put("access_token", code);
				params.put("grant_type", "authorization_code");
				params.put("redirect_uri", act.getString(R.string.oauth_yandex_callback_uri));
				return params;
			}
		};
		// Every call shares the app's one RequestQueue.
		RequestQueue queue = App.getRequestQueue(act);
		queue.add(postRequest);
	}

	/**
	 * Blocks the calling thread on the future for up to 30 seconds. It returns the new access
	 * token, or null on timeout, HTTP error, bad JSON, a missing or empty access_token, a missing
	 * expires_in or a null mAccount.
	 */
	public static String refreshAccessToken(final String code, final Context act, String mAccount) {
		String url = serverUpdatedPostCode;

		// synchronous request: the future is both listener and error listener
		RequestFuture<String> future = RequestFuture.newFuture();

		StringRequest postRequest = new StringRequest(Request.Method.POST, url,
				future,
				future
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("client_id", act.getString(R.string.oauth_yandex_id));
				params.put("client_secret", act.getString(R.string.oauth_yandex_secret));
				params.put("redirect_uri", act.getString(R.string.oauth_yandex_callback_uri));
				// The code argument is sent as the refresh token here, matching grant_type
				// refresh_token.
				params.put("refresh_token", code);
				params.put("grant_type", "refresh_token");
				return params;
			}
		};
		RequestQueue queue = App.getRequestQueue(act);
		queue.add(postRequest);
		try {
			// Timeouts, interruptions and Volley errors all surface as exceptions from get and
			// fall into the catch below.
			String response = future.get(30, TimeUnit.SECONDS); // Blocks for at most 30 seconds.
			JSONObject obj = new JSONObject(response);
			String token = obj.getString("access_token");
			// With a null mAccount the token is fetched but neither saved nor returned; on success
			// the refresh token code and expires_in go to App.setTokenForAccount with it.
			if (!TextUtils.isEmpty(token) && mAccount != null) {
				App.setTokenForAccount(act, mAccount, token, code, obj.getLong("expires_in"), App.TYPE_YANDEX);
				return token;
			}
		} catch (Exception e) {
			Log.e("MailOauth", "okAG ERRROR refreshing Token " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches the address owned by accessToken and stores the token under that address with the
	 * given expiry, as account type App.TYPE_YANDEX. Pass null as url to use
	 * serverUpdatedGetEmailAddress.
	 */
	public static void getUserEmail(final Activity act, final String accessToken, final long timeExpiration, final String url, final OauthUtils.ActivitySucessCallBack sucessCallback) {
		// A null url falls back to the profile endpoint; parseUriCallback passes its own info url
		// instead.
		String requestUrl = url != null ? url:serverUpdatedGetEmailAddress;
		StringRequest postRequest = new StringRequest(Request.Method.GET, requestUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							String emailAdress =null;
							if(obj.has("default_email")) {
								emailAdress = obj.getString("default_email");
							} else if (obj.has("emails")) {
								JSONObject emails = obj.getJSONObject("emails");
								if(emails!=null && emails.has("account")) {
									emailAdress = emails.getString("account");
								}
							}
							if (!TextUtils.isEmpty(emailAdress)) {
								App.setTokenForAccount(act, emailAdress, accessToken, null, timeExpiration, App.TYPE_YANDEX);
								sucessCallback.sucess(emailAdress);
							}
						} catch (JSONException e) {
							// A malformed reply shows a toast only when the host is
							// ActivityLoginScreen; any other activity gets no feedback.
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
							Log.e("MailOauth", "okAG ERROR CODE: " + error.networkResponse.statusCode + " data: " + new String(error.networkResponse.data) + " " + (new Exception()).getStackTrace()[0].toString());
						}
						// Unlike the JSON failure above, a network error shows a toast whatever
						// the host activity.
						Toast.makeText(act, "Error " + error.getMessage(), Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Authorization", "Bearer " + accessToken);
				params.put("Accept", "application/json");
				params.put("format","json");
				params.put("oauth_token", accessToken);
				params.put("client_id", act.getString(R.string.oauth_yandex_id));
				params.put("client_secret", act.getString(R.string.oauth_yandex_secret));
				params.put("redirect_uri", act.getString(R.string.oauth_yandex_callback_uri));
				params.put("access_token", accessToken);
				return params;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Authorization", "Bearer " + accessToken);
				params.put("Accept","application/json");
				params.put("client_id",act.getString(R.string.oauth_yandex_id));
				params.put("client_secret",act.getString(R.string.oauth_yandex_secret));
				params.put("redirect_uri",act.getString(R.string.oauth_yandex_callback_uri));
				params.put("access_token",accessToken);
				params.put("format","json");
				params.put("oauth_token", accessToken);
				return params;
			}
		};
		RequestQueue queue = App.getRequestQueue(act);
		// Progress is switched on before the request is queued, so it covers the whole round trip.
		if (act instanceof ActivityLoginScreen) {
			((ActivityLoginScreen) act).showProgress(true);
		}
		queue.add(postRequest);
	}

	static public void parseUriCallback(Activity act, String uri, String maccount, final OauthUtils.ActivitySucessCallBack sucessCallback) {
		// the token arrives in the fragment; turn it into a query so its parameters can be read
		if (uri.contains(act.getString(R.string.oauth_yandex_callback_uri) + "/#")) {
			// For example, callback + "/#access_token=abc&expires_in=3600" becomes callback +
			// "/q?access_token=abc&expires_in=3600", so getQueryParameter returns "abc" and
			// "3600".
			uri = uri.replace(act.getString(R.string.oauth_yandex_callback_uri) + "/#", act.getString(R.string.oauth_yandex_callback_uri) + "/q?");
		}
		Uri uriData = Uri.parse(uri);
		if (uriData != null) {
			String code = uriData.getQueryParameter("access_token");
			String timeExpiration = uriData.getQueryParameter("expires_in");
			if (code != null && timeExpiration != null) {
				// A non-numeric expires_in throws NumberFormatException out of this method.
				long timeExplong = Long.parseLong(timeExpiration);
				// Queries the info endpoint with the token in its query string, in addition to the
				// token headers getUserEmail sends.
				getUserEmail(act, code, timeExplong, "https://login.yandex.ru/info?format=json&oauth_token=" + code, sucessCallback);
				if (act instanceof ActivityLoginScreen) {
				}
			} else {
					// If either value is absent, the toast shows the whole parsed uri.
					Toast.makeText(act, "Error " + uriData.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static String getOauthAuthorizeUri(Activity act, final String emailHint) {
		// response_type=token asks for the implicit flow, so the token comes back in the redirect
		// fragment read by parseUriCallback. Only the login hint is URL-encoded, and a null hint
		// leaves out the login_hint part entirely.
		return addressAuthorize +
				"redirect_uri=" + getOauthCallBackUri(act) + "&" +
				"response_type=token&" +
				"client_id=" + act.getString(R.string.oauth_yandex_id) +
				(emailHint != null ? "&login_hint="+UrlEncodingHelper.encodeUtf8(emailHint):"");
	}

	public static String getOauthCallBackUri(Activity act) {
		return act.getString(R.string.oauth_yandex_callback_uri);
	}

	/**
	 * Each call returns a new parser that forwards to the static parseUriCallback.
	 */
	public static OauthUtils.Oauth2CallbackParser getOauthCallBack() {
		return new OauthUtils.Oauth2CallbackParser() {
			@Override
			public void parseUriCallback(Activity act, String uri, String maccount, final OauthUtils.ActivitySucessCallBack sucessCallback) {
				YandexUtils.parseUriCallback(act, uri, maccount, sucessCallback);
			}
		};
	}

	/**
	 * Builds and shows the dialog in one step; sucessCallback reaches getUserEmail through the
	 * parser once the redirect is intercepted.
	 */
	public static void displayDialogOauth2(Activity act, final String emailHint, final OauthUtils.ActivitySucessCallBack sucessCallback) {
		OauthUtils.getDialogBrowserOauth2(act,
				getOauthAuthorizeUri(act, emailHint)
				, getOauthCallBackUri(act)
				, getOauthCallBack(), sucessCallback).show();
	}

	/**
	 * Provider settings always come from the fixed "yandex.com" domain, whatever the domain of the
	 * user's address.
	 */
	public static AccountSetupBasics.Provider getProvider(Activity act) {
		return AccountSetupBasics.findProviderForDomain(act, "yandex.com", false);
	}
}
