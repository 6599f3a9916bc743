/*
 * Holds app-wide settings and helpers: feature and ad switches, ad timing thresholds, color theme
 * access, per-account OAuth token storage, launch counting and the shared Volley queue. Token data
 * lives in the PREF_ATG_ACC preferences file under keys made of the account email plus a suffix.
 * setTokenForAccount writes these keys, and getTokenForAccount reads them back, refreshing through
 * GmailUtils or MicrosoftUtils once the stored expiry is near. Launch counting and ad timing share
 * the key_first_run and key_run_count entries, and whichever method first finds one missing seeds
 * both. Token expiry times are epoch seconds, while the first-run time is epoch milliseconds.
 */
package drabevio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dratevan.liximail.Globals;
import com.dratevan.liximail.K9;
import com.dratevan.liximail.Preferences;
import com.dratevan.liximail.account.AndroidAccountOAuth2TokenStore;
import com.dratevan.liximail.mail.oauth.OAuth2TokenProvider;

import java.util.Map;

public class App {

    public static final boolean IS_DEBUG_SENSITIVE = false; //never leave it in True!!!!!
    public static final boolean DEBUG = false;
    public static final String PCKG = "";
    public static final String VENDOR = "Drabevio";
    public static final String PREFNAME_DRABEVIO = "PREF_ATG";
    public static final String PREFNAME_DRABEVIO_ACCOUNTS = "PREF_ATG_ACC";

    public static final String KEY_TOKEN = ".token";
    public static final String KEY_REFRESH_TOKEN = ".refreshToken";
    public static final String KEY_TIME_EXPIRE_TOKEN = ".expireToken";
    public static final String KEY_TYPE_ACCOUNT = ".type";

    /**
     * Account type codes stored under KEY_TYPE_ACCOUNT. getTokenForAccount can refresh only
     * TYPE_GMAIL and TYPE_MICROSOFT, and TYPE_NONE is the value read back when no type was stored.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_GMAIL = 1;
    public static final int TYPE_MICROSOFT = 2;
    public static final int TYPE_YAHOO = 3;
    public static final int TYPE_AOL = 4;
    public static final int TYPE_YANDEX = 5;
    public static final int TYPE_MAILRU = 6;
    public static Map<String, String> ACCOUNTS_TOKENS;

    public static final String PURCHASE_PRODUCT_ID = "removeads";
    public static final String PURCHASE_PRODUCT_NAME = "Remove Ads Forever";

    public static final boolean IS_BILLING_ENABLED = true; //app can make sales and purchases
    public static final boolean IS_ALL_ADS_ENABLED = true;
    /**
     * The single & on booleans gives the same result as && here, so each flag is off whenever the
     * one it depends on is off: clearing IS_ALL_ADS_ENABLED also clears the login and message-list
     * flags.
     */
    public static final boolean IS_LOGIN_ADS_ENABLED = true & IS_ALL_ADS_ENABLED;
    public static final boolean IS_ADS_MESSAGELIST_ENABLED = true & IS_LOGIN_ADS_ENABLED;

    public static final boolean isOnlyLoginBasic = false;

    //COLOR THEMES
    public static final int DEF_COLOR_THEME_INDEX = 3;
    public static final int DEF_COLOR_THEME_CUSTOM = 0;
    public static final String KEY_COLOR_THEME_CUSTOM = "color_theme_custom";
    public static final String KEY_COLOR_THEME_INDEX = "color_theme_index";

    //ADS TIMINGS constants
    public static final String key_first_run = "key_first_run";
    public static final String key_run_count = "key_run_count";
    /**
     * With DEBUG false each threshold takes its right-hand value. A day or launch threshold of 0
     * makes isTimeToShowAds return true at once, so passing the login interstitial thresholds,
     * which are 0 in both modes, makes that check pass immediately.
     */
    public static final int MIN_HOURS_FREQ_INTERSTITIAL_ADS = DEBUG ? 0 : 24; //hours
    public static final int MIN_DAYS_UNTIL_INTERSTITIAL_ADS_LOGIN = DEBUG ? 0 : 0; //days
    public static final long MIN_LAUNCH_UNTIL_INTERSTITIAL_ADS_LOGIN = DEBUG ? 0 : 0;
    public static final int MIN_DAYS_UNTIL_INTERSTITIAL_ADS = DEBUG ? 0 : 1; //days
    public static final long MIN_LAUNCH_UNTIL_INTERSTITIAL_ADS = DEBUG ? 0 : 20;
    public static final int MIN_DAYS_UNTIL_BANNER_ADS = DEBUG ? 0 : 1; //days
    public static final long MIN_LAUNCH_UNTIL_BANNER_ADS = DEBUG ? 0 : 20;
    public static final int MIN_DAYS_PROMPT_RATE = DEBUG ? 0 : 3; //days
    public static final int MIN_LAUNCH_PROMPT_RATE = DEBUG ? 0 : 0;
    public static final int DAYS_FREQ_TO_OFFER_PURCHASE = DEBUG ? 0 : 1; //every x days offer the purchase, if enable in previous
    public static final long LAUNCH_FREQ_TO_OFFER_PURCHASE = DEBUG ? 1 : 20; //every x launches offer the purchase, if enable in previous
    public static final int DAYS_FREQ_TO_CHECK_PURCHASE = DEBUG ? 0 : 7;
    public static final long LAUNCH_FREQ_TO_TO_CHECK_PURCHASE = DEBUG ? 1 : 70;

    /**
     * Boolean in the main PREF_ATG file, read by isAppPurchased, which treats a missing entry as
     * false.
     */
    public static final String KEY_APP_PURCHASED = "isAppPurchased";
    public static final String KEY_ASK_WIDGET_BEFORE = "asked_widget";

    //WIDGET detail
    public static final boolean IS_SIMPLE_WIDGET_CONFIG = false;

    public static String getBase64EncodedPublicKey() {
        return new StringBuilder()
                .append("YOUR_BASE64_ENCODED_PUBLIC_KEY").toString();
    }

    /**
     * Hides the two error folders by exact name unless K9.DEBUG is set; any other name, including
     * null, counts as enabled.
     */
    public static boolean isFolderEnabled(String folderName) {
        return K9.DEBUG || (!"Mail-Errors".equals(folderName) && !"K9mail-errors".equals(folderName));
    }

    /**
     * Updates the in-memory K9 theme values first and then persists both under the theme keys with
     * commit, which writes synchronously. The two getters below read only the K9 values, not
     * storage.
     */
    public static void setColorTheme(Context act, int colorTheme_custom, int colorThemeIndex) {
        K9.setIndexColorTheme(colorThemeIndex);
        K9.setCustomColorTheme(colorTheme_custom);

        Preferences.getPreferences(act).getStorage().edit()
                .putInt(KEY_COLOR_THEME_CUSTOM, colorTheme_custom)
                .putInt(KEY_COLOR_THEME_INDEX, colorThemeIndex)
                .commit();
    }

    public static int getCustomColorTheme() {
        return K9.getCustomColorTheme();
    }

    public static int getIndexColorTheme() {
        return K9.getIndexColorTheme();
    }

    /**
     * Treats a token as expired when its expiry, in epoch seconds, falls less than 300 seconds
     * from now. At now 1000, an expiry of 1200 is expired since 1200 < 1300, while 1400 is not. A
     * missing expiry reads as 0 and so counts as expired.
     */
    public static boolean isExpiredToken(long timeExpiration) {
        long timeNow = System.currentTimeMillis() / 1000L; //current time in seconds
        return timeExpiration < timeNow + 300L; // add 5 min, give time
    }

    private static String getRefreshTokenAccount(SharedPreferences pref, String email) {
        return pref.getString(email + KEY_REFRESH_TOKEN, null);
    }

    /**
     * Returns TYPE_NONE when no type was stored for the email.
     */
    public static int getAccountType(SharedPreferences pref, String email) {
        return pref.getInt(email + KEY_TYPE_ACCOUNT, TYPE_NONE);
    }

    public static void setAccountType(Context act, String email, int typeAccount) {
        SharedPreferences pref = getPrefToken(act);

        pref.edit()
                .putInt(email + KEY_TYPE_ACCOUNT, typeAccount)
                .commit();
    }

    /**
     * Returns 0 when no expiry was stored, which both isExpiredToken and isOauthAuthorized treat
     * as not valid.
     */
    private static long getTimeExpireTokenAccount(SharedPreferences pref, String email) {
        return pref.getLong(email + KEY_TIME_EXPIRE_TOKEN, 0L);
    }

    public static long getTimeExpireTokenGmailAccount(SharedPreferences pref, String email) {
        long timeExpire = getTimeExpireTokenAccount(pref, email);
        return timeExpire;
    }

    /**
     * True only when the stored expiry is more than 300 seconds away. It reads the expiry alone
     * and does not check that a token is actually stored.
     */
    public static boolean isOauthAuthorized(Context act, String email) {
        SharedPreferences pref = getPrefToken(act);
        long timeExpireToken = getTimeExpireTokenAccount(pref, email);
        long timeNow = System.currentTimeMillis() / 1000;

        return timeExpireToken > timeNow + 300L;
    }

    /**
     * Returns the cached access token while it is not near expiry. Otherwise it refreshes the
     * token with the stored refresh token through the helper for the account type. pref may be
     * null, in which case the token file is opened here.
     */
    public static String getTokenForAccount(Context act, String email, SharedPreferences pref) {
        String token = null;
        if (pref == null) {
            pref = getPrefToken(act);
        }

        long timeExpireToken = getTimeExpireTokenAccount(pref, email);
        boolean isTokenExpired = isExpiredToken(timeExpireToken);

        if (isTokenExpired) {
            // Only Gmail and Microsoft accounts can be refreshed; any other type, including
            // TYPE_NONE, leaves the result null.
            int typeAccount = getAccountType(pref, email);
            switch (typeAccount) {
                case TYPE_GMAIL:
                    final String refreshToken = getRefreshTokenAccount(pref, email);
                    token = GmailUtils.refreshAccessToken(refreshToken, act, email);
                    break;
                case TYPE_MICROSOFT:
                    final String refreshTokenM = getRefreshTokenAccount(pref, email);
                    token = MicrosoftUtils.refreshAccessToken(refreshTokenM, act, email);
                    break;
                default:
                    if (K9.DEBUG) {
                        Log.e("DrabeVio", "okAG token expired and not found type, account: " + email + " time: " + timeExpireToken + " " + new Exception().getStackTrace()[0].toString());
                    }
                    break;
            }
        } else {
            // When the token is not expired, the cached token is returned, or null if none was
            // stored under this email.
            Log.e("DrabeVio", "okAG Token NOT expired for " + email + " getting token, timeExpire: " + timeExpireToken + " " + new Exception().getStackTrace()[0].toString());
            //token not expired, get it
            token = pref.getString(email + KEY_TOKEN, null);
        }
        return token;
    }

    /**
     * timeExpireToken is a lifetime in seconds, not an absolute time: with now at 1,000,000 and a
     * lifetime of 3600, the stored expiry is 1,003,600. All four entries are written in one commit
     * so they are saved together.
     */
    public static void setTokenForAccount(Context act, String email, String token,
                                          String refreshToken, long timeExpireToken, int typeAccount) {
        long timeNow = System.currentTimeMillis() / 1000L; //current time in seconds
        final long timeExpire = timeNow + timeExpireToken;

        SharedPreferences pref = getPrefToken(act);
        pref.edit()
                .putString(email + KEY_TOKEN, token)
                .putString(email + KEY_REFRESH_TOKEN, refreshToken)
                .putLong(email + KEY_TIME_EXPIRE_TOKEN, timeExpire)
                .putInt(email + KEY_TYPE_ACCOUNT, typeAccount)
                .commit();

        //if the provider is AndroidAccountOAuth2TokenStore, add the account
        final OAuth2TokenProvider prov = Globals.getOAuth2TokenProvider();
        // The new credentials are also passed to the global provider, with the same absolute
        // expiry, but only when that provider is an AndroidAccountOAuth2TokenStore.
        if (prov instanceof AndroidAccountOAuth2TokenStore) {
            ((AndroidAccountOAuth2TokenStore) prov).addAsyncAccountCredentials(email, token, timeExpire);
        }
    }

    /**
     * Deletes the four per-account entries in one commit; credentials already given to the OAuth2
     * provider are not touched here.
     */
    public static void removeAccount(Context act, String email) {
        SharedPreferences pref = getPrefToken(act);
        pref.edit()
                .remove(email + KEY_TOKEN)
                .remove(email + KEY_REFRESH_TOKEN)
                .remove(email + KEY_TIME_EXPIRE_TOKEN)
                .remove(email + KEY_TYPE_ACCOUNT)
                .commit();
    }

    /**
     * Adds one to the stored launch count. When either counter entry is missing, it instead seeds
     * the count at 1 and the first-run time at now. It returns false on both paths.
     */
    public static boolean updateCountLaunches(SharedPreferences prefs) {

        //If it is the first time, sets the date to now
        if (!prefs.contains(key_first_run) || !prefs.contains(key_run_count)) {
            prefs.edit()
                    .putLong(key_run_count, 1)
                    .putLong(key_first_run, System.currentTimeMillis())
                    .commit();
            return false;
        }

        //get call counts
        long runCounts = prefs.getLong(key_run_count, 0);
        runCounts += 1;
        prefs.edit().putLong(key_run_count, runCounts).commit();

        return false;
    }

    /**
     * @param daysLimit    0 return true always
     * @param launchesNumb 0 return true always
     */
    public static boolean isTimeToShowAds(SharedPreferences prefs,
                                          int daysLimit, long launchesNumb) {
        // A zero limit returns true before any preference is read or seeded.
        if (daysLimit == 0 || launchesNumb == 0) {
            return true;
        }

        // The 24L literal makes the product long, so large limits do not overflow int: 30 days
        // gives 2,592,000,000 ms, which is above Integer.MAX_VALUE.
        long daysLimitInmillis = daysLimit * 24L * 60 * 60 * 1000;

        //If it is the first time, sets the date to now
        if (!prefs.contains(key_first_run) || !prefs.contains(key_run_count)) {
            // On first sight this seeds the same entries as updateCountLaunches and reports that
            // it is not yet time.
            prefs.edit()
                    .putLong(key_run_count, 1)
                    .putLong(key_first_run, System.currentTimeMillis())
                    .commit();
            return false;
        }

        //get firstTime run
        long timeFirstRunMillis = prefs.getLong(key_first_run, 0);
        long timeNow = System.currentTimeMillis();

        //First check and exit as soon as possible
        if (timeNow < timeFirstRunMillis || timeNow > timeFirstRunMillis + daysLimitInmillis) {
            return true;
        }

        //get call counts
        long runCounts = prefs.getLong(key_run_count, 0);
        if (runCounts >= launchesNumb) {
            return true;
        }

        return false;
    }

    /**
     * if prefs null, it gets preferences if app purchase, false when not stored
     *
     * @param pref can be null
     */
    public static boolean isAppPurchased(Activity act, SharedPreferences pref) {
        // A null pref falls back to the main PREF_ATG file.
        if (pref == null) {
            pref = getPref(act);
        }
        return pref.getBoolean(KEY_APP_PURCHASED, false);
    }

    private static RequestQueue requestQueue;

    /**
     * The app's one Volley queue: every request goes through it, so its dispatcher threads start
     * once and not on each call.
     */
    public static synchronized RequestQueue getRequestQueue(Context act) {
        if (requestQueue == null) {
            // Using the application context keeps the long-lived static queue from holding on to
            // the calling activity.
            requestQueue = Volley.newRequestQueue(act.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Account token entries live in their own file, separate from the app settings returned by
     * getPref.
     */
    public static SharedPreferences getPrefToken(Context act) {
        return SharedPreferencesHelper.getSharedPreferences(App.PREFNAME_DRABEVIO_ACCOUNTS, act);
    }

    public static SharedPreferences getPref(Context act) {
        return SharedPreferencesHelper.getSharedPreferences(App.PREFNAME_DRABEVIO, act);
    }
}
