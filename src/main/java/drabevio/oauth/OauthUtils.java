/*
 * Dispatches OAuth2 sign-in to the four provider helper classes and hosts the shared in-app
 * browser. isOauthAccount judges an address by its domain, isOauth2Typed by the account type App
 * has stored, and displayDialogOauth2 and getProvider use the domain or stored type to pick the
 * matching helper. getDialogBrowserOauth2 loads an authorize url in a WebView inside a Dialog,
 * intercepts navigation to the callback url and gives it to an Oauth2CallbackParser. That parser
 * in turn reports the signed-in address through ActivitySucessCallBack. clearCookies empties the
 * WebView cookie store.
 */
package drabevio.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import drabevio.App;
import drabevio.GmailUtils;
import drabevio.MicrosoftUtils;
import drabevio.StatusBar;
import drabevio.YahooUtils;
import drabevio.YandexUtils;
import drabevio.activity.ActivityLoginScreen;

import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.setup.AccountSetupBasics;

public class OauthUtils {

	/**
	 * text must not be null, since Pattern.matcher(null) throws NullPointerException; the address
	 * must match the email pattern and one helper's domain check.
	 */
	public static boolean isOauthAccount(String text) {
		return Patterns.EMAIL_ADDRESS.matcher(text).matches()
				&&
				(
						GmailUtils.isSupported(text) || MicrosoftUtils.isSupported(text) || YandexUtils.isSupported(text) || YahooUtils.isSupported(text)
				);
	}

	/**
	 * A switch on the stored account type selects one of four helpers.
	 */
	public static AccountSetupBasics.Provider getProvider(Activity act, int accounType) {
		switch (accounType) {
			case App.TYPE_GMAIL: {
				return GmailUtils.getProvider(act);
			}
			case App.TYPE_MICROSOFT: {
				return MicrosoftUtils.getProvider(act);
			}
			case App.TYPE_YAHOO: {
				return YahooUtils.getProvider(act);
			}
			case App.TYPE_YANDEX: {
				return YandexUtils.getProvider(act);
			}
		}
		// Other types give null, including App.TYPE_AOL and App.TYPE_NONE.
		return null;
	}

	/**
	 * The stored type is read first and each branch accepts a domain match or a stored type, in
	 * the order Gmail, Yandex, Microsoft, Yahoo. A gmail address stored as TYPE_YANDEX therefore
	 * goes to Gmail. Returns false and shows nothing when no branch matches.
	 */
	public static boolean displayDialogOauth2(final Activity act, final   String emailHint, final ActivitySucessCallBack sucessCallback) {
		int typeAccount = App.getAccountType(App.getPrefToken(act), emailHint);
		boolean ok = true;
		if (GmailUtils.isSupported(emailHint) || typeAccount == App.TYPE_GMAIL) {
			boolean oauth2 = false;
			if (typeAccount == App.TYPE_GMAIL) {
				oauth2 = true;
			}
			// Gmail is the only branch without sucessCallback. It gets a flag instead, true only
			// when App.TYPE_GMAIL is already stored.
			GmailUtils.displayDialogOauth2(act, emailHint, oauth2);
		} else if (YandexUtils.isSupported(emailHint)|| typeAccount == App.TYPE_YANDEX) {
			YandexUtils.displayDialogOauth2(act, emailHint, sucessCallback);
		} else if (MicrosoftUtils.isSupported(emailHint) || typeAccount == App.TYPE_MICROSOFT) {
			MicrosoftUtils.displayDialogOauth2(act, emailHint, sucessCallback);
		} else if (YahooUtils.isSupported(emailHint) || typeAccount == App.TYPE_YAHOO) {
			YahooUtils.displayDialogOauth2(act, emailHint, sucessCallback);
		} else {
			ok = false;
		}
		return ok;
	}

	public static boolean isOauth2Typed(Activity act, final String emailHint) {
		int typeAccount = App.getAccountType(App.getPrefToken(act), emailHint);
		// True only when one of these types is stored for the address. The address format is not
		// checked.
		return typeAccount == App.TYPE_GMAIL || typeAccount == App.TYPE_YANDEX || typeAccount == App.TYPE_MICROSOFT || typeAccount == App.TYPE_YAHOO;
	}

	/**
	 * Returns the dialog without showing it, and the page starts loading before show is called.
	 * JavaScript is on while form data and password saving are off.
	 */
	public static Dialog getDialogBrowserOauth2(final Activity act, String urlAuthorize, final
	String callBackUri, final Oauth2CallbackParser parser,final ActivitySucessCallBack sucessCallback) {
		final Dialog dialog = new Dialog(act, R.style.Theme_K9_Light_login);
		final WebView webView = new WebView(act);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		WebSettings websettings = webView.getSettings();
		websettings.setLoadWithOverviewMode(true);
		websettings.setSaveFormData(false);
		websettings.setSavePassword(false);
        websettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			// Caches the title view and the latest page title; the view lookup repeats on each
			// event until the dialog content contains it.
			TextView titleTv = null;
			String title = null;
			@Override
			public void onProgressChanged(WebView view, int progress) {
                if(titleTv ==null) {
                    titleTv = dialog.findViewById(R.id.textViewNewAccount);
                }
                if(titleTv!=null) {
                    // The page title appears only at 100% and after onReceivedTitle has run;
                    // otherwise the text reads like "Wait 42%".
                    if (progress == 100 && title != null) {
                        titleTv.setText(title);
                    } else {
                        titleTv.setText(act.getString(R.string.wait) + " " + progress + "%");
                    }
                }
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if(titleTv ==null) {
					titleTv = dialog.findViewById(R.id.textViewNewAccount);
				}
				this.title=title;
			}

		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
			                            String description, String failingUrl) {
				// A load error puts its description in the dialog's title.
				dialog.setTitle(description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String uri) {
				// hand the callback url to the parser and close the browser
				if (!TextUtils.isEmpty(uri) && uri.startsWith(callBackUri)) {
					if (act instanceof ActivityLoginScreen) {
						((ActivityLoginScreen) act).showProgress(true);
					}else if (act instanceof AccountSetupBasics) {
						((AccountSetupBasics) act).showProgress(true);
					}
					// callBackUri is passed in the maccount slot.
					parser.parseUriCallback(act, uri, callBackUri,sucessCallback);
					webView.destroy();
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});

		webView.loadUrl(urlAuthorize);
        LinearLayout lt = new LinearLayout(act);
        lt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		lt.addView(webView);
		dialog.setContentView(lt);

		// On show, the action bar gets its custom view with the overflow menu hidden and the back
		// arrow dismissing the dialog, then the status bar colour is set.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				View actionBarCustomView = AccountSetupBasics.initializeActionBar(
						act,
						((Dialog) dialog).getActionBar());
				actionBarCustomView.findViewById(R.id.overflow_menu_bar).setVisibility(View.INVISIBLE);
				actionBarCustomView.findViewById(R.id.arrow_action_bar).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				StatusBar.changeColor(act, ((Dialog) dialog).getWindow(),(((Dialog) dialog).getActionBar()),null);
			}
		});
		return dialog;
	}

	/**
	 * <p>Remove all cookies from the WebView cookie jar.</p>
	 *
	 * @param context Could be the activity context
	 */
	public static void clearCookies(Context context) {

		// API 22 and above clear all cookies asynchronously with no callback, then flush; older
		// versions clear through CookieSyncManager, removing stored and session cookies.
		if (Build.VERSION.SDK_INT >= 22) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}

	}

	/**
	 * Implemented per provider and called from the dialog's WebViewClient with the intercepted
	 * redirect url.
	 */
	public interface Oauth2CallbackParser {
		void parseUriCallback(Activity act, String uri, String maccount, final ActivitySucessCallBack sucessCallback);
	}

	/**
	 * Receives the address the sign-in resolved to.
	 */
	public interface ActivitySucessCallBack {
		void sucess(String emailAdress);
	}
}
