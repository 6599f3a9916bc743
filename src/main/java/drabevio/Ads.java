/*
 * Decides on each screen start whether to request banner and interstitial ads, counts launches,
 * prompts for the in-app purchase, and re-checks an existing purchase. checkToInitAds is the entry
 * point. It sends a screen either down the ad path (loadBanner, loadInsterstitial,
 * checkIfTimePurchaseAndShowDialog) or down the purchased path (checkToValidatePurchase). All
 * state persists in the SharedPreferences passed in: launch counters, window start times, the
 * user's rejection flag and the time of the last opened interstitial. The ad objects live on the
 * PurchaseAble implementer.
 */
package drabevio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import drabevio.utils.Purchase;

import com.dratevan.liximail.R;
import com.dratevan.liximail.activity.Search;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Ads {
    /**
     * Launch threshold passed to App.isTimeToShowAds before a banner may be requested; that method
     * decides what it means.
     */
    private static final long MIN_LAUNCH_UNTIL_BANNER_ADS_private = 20;
    /**
     * Same kind of threshold for interstitials, also reused as the launch limit of the
     * purchase-prompt window in checkToInitAds.
     */
    private static final long MIN_LAUNCH_UNTIL_INTS_prv = 20;
    /**
     * Preference keys for the purchase re-validation window; the stored string, not the constant
     * name, is what persists.
     */
    public static final String key_first_run_after_purchase = "key_first_run_after_purchase";
    public static final String key_run_count_after_purchase = "key_run_count_after_purchase";
    /**
     * Keys for the purchase-prompt window: key_run_count is stored as key_count_until_purchase, so
     * changing any of these strings loses existing counts.
     */
    public static final String key_run_count = "key_count_until_purchase";
    public static final String key_first_run = "key_day_purchase_base";
    public static final String key_user_rejected = "key_user_reject_purchase";

    /**
     * 3,600,000 ms; 24*MILLIS_AS_HOUR = 86,400,000 still fits in int.
     */
    public static final int MILLIS_AS_HOUR = 1000*60*60;

    /**
     * Implementations must be Activity subclasses, because the code below casts the implementer to
     * Activity to read preferences, build ads and fetch strings.
     */
    public interface PurchaseAble {
        void setMenuPurchase(boolean canShowPurchase);

        AdView getBanner();

        void appPurchasedCallback(SharedPreferences preferences, boolean justPurchased);

        void purchaseItemAkMail(SharedPreferences preferences);

        InterstitialAd getInterstitial();

        void setInterstitial(InterstitialAd interstitial);
    }

    public static void checkToInitAds(final PurchaseAble act, AdView banner, final SharedPreferences preferences) {

        // Search screens get no ads, no launch counting and no purchase handling at all.
        if (!(act instanceof Search)) {
            if (!App.isAppPurchased(((Activity) act), preferences)) {
                //load banner

                boolean adsBannerEnabled = loadBanner(act, preferences, banner);

                //load interstitial

                boolean adsinterstitialEnabled = loadInsterstitial(act, preferences);

                // The launch is counted only while at least one ad type is not yet due; once both
                // are enabled, launches stop being counted here.
                if (!adsinterstitialEnabled || !adsBannerEnabled)
                {//at least one ad type is disabled, count the launch
                    App.updateCountLaunches(preferences); // to show prompt of app purchase
                }
                // The purchase menu is offered only when some ad is being served, and only those
                // launches advance the purchase-prompt window (1 day, 20 launches).
                if (!adsBannerEnabled && !adsinterstitialEnabled)
                {
                    act.setMenuPurchase(false);
                }
                else
                {// there are ads, menu purchase option enabled
                    act.setMenuPurchase(true);
                    checkIfTimePurchaseAndShowDialog(preferences, act, 1, MIN_LAUNCH_UNTIL_INTS_prv);
                }

            }
            else
            {//is purchased, hide menu purchase option and validate the purchase periodically
                act.setMenuPurchase(false);
                // Purchased users re-validate on a 7-day / 70-launch window instead.
                checkToValidatePurchase(preferences,act,7,70);
            }
        }
    }

    /**
     * Returns true as soon as the banner is due, even if the request later fails; when false, the
     * banner's visibility is left unchanged.
     */
    private static boolean loadBanner(final PurchaseAble act, final SharedPreferences preferences, AdView banner) {

        if(App.isTimeToShowAds(preferences,1,MIN_LAUNCH_UNTIL_BANNER_ADS_private))
        {
            Views.show(banner);

            banner.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.e("DrabeVio", "okAG banner failed to load errorCode: "+errorCode+" "+new Exception().getStackTrace()[0].toString());
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                    // loadInsterstitial refuses to start while the banner is still loading, so the
                    // interstitial gets its chance again here once the banner finishes.
                    loadInsterstitial(act,preferences);
                }

            });

            AdRequest.Builder builder = new AdRequest.Builder();

            banner.loadAd(builder.build());

            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Returns true whenever interstitials are due, whether or not a new request was started
     * (24-hour gate closed, or an ad already loaded or loading); false means they are not due yet.
     */
    public  static  boolean loadInsterstitial(final PurchaseAble act, final SharedPreferences preferences)
    {
        if(App.isTimeToShowAds(preferences,1,MIN_LAUNCH_UNTIL_INTS_prv))
        {
            long timeLastIntestitial = preferences.getLong("timeLastIntersitial",0);
            long actualTime = System.currentTimeMillis();
            // Default 0 passes the gate on first use. A stored time later than now (clock moved
            // back) also passes, so a wrong clock can't block ads for good. Otherwise an ad opened
            // at 10:00 blocks new requests until 10:00 the next day.
            if (System.currentTimeMillis() > timeLastIntestitial + 24*MILLIS_AS_HOUR || (timeLastIntestitial>actualTime))
            {
                InterstitialAd mInterstitial = act.getInterstitial();

                AdView banner = act.getBanner();
                // A banner with no listener was never set up by loadBanner, so its loading state
                // is ignored.
                if ((mInterstitial == null || (!mInterstitial.isLoaded() && !mInterstitial.isLoading()))
                &&((banner == null
                        || banner.getAdListener()==null
                        || !banner.isLoading())))
                {//no interstitial loaded or loading and banner is not loading, this way we load only one ad at a time
                    mInterstitial = new InterstitialAd((Activity) act);

                    mInterstitial.setAdUnitId(((Activity)act).getString(R.string.intertestial_publihser_id)); //full ad unit id

                    mInterstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdFailedToLoad(int code) {
                            Log.e("DrabeVio", "okAG interstitial failed code:"+code+" "+new Exception().getStackTrace()[0].toString());
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            // The open time drives the 24-hour gate above; commit writes
                            // synchronously.
                            preferences.edit().putLong("timeLastIntersitial", System.currentTimeMillis()).commit();
                        }

                    });

                    AdRequest.Builder builder = new AdRequest.Builder();

                    mInterstitial.loadAd(builder.build());

                    // Stored on the activity so the next call sees it as loaded or loading and
                    // does not replace it.
                    act.setInterstitial(mInterstitial);
                }
                return true;
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * First call (keys absent) starts the window with count 1 and prompts. Within dayLimit days
     * the count rises by one per call, and the call that finds it already at launchLimit resets
     * and prompts. With limits 1 and 20, the 21st call inside a day prompts. A call after the
     * window ends also resets and prompts.
     */
    private static boolean checkIfTimePurchaseAndShowDialog(SharedPreferences preferences, PurchaseAble act, int dayLimit, long launchLimit)
    {
        // Computed in int before widening: correct for dayLimit up to 24 (2,073,600,000 ms), and
        // it overflows at 25.
        final long DAY_LIMIT_MILLIS =  dayLimit*24*60*60*1000;

        boolean showDialog = false;

        // Once the user has rejected the purchase, no counting and no prompt happen.
        if (!preferences.getBoolean(Ads.key_user_rejected,false)) {

            if (preferences.contains(Ads.key_first_run) && preferences.contains(Ads.key_run_count))
            {

                long timeFirstRunMillis = preferences.getLong(Ads.key_first_run, 0);
                long timeNow = System.currentTimeMillis();
                long runCounts = preferences.getLong(Ads.key_run_count, 0);


                // A window start later than now (clock moved back) falls into the reset branch.
                if (timeNow >= timeFirstRunMillis && timeNow <= (timeFirstRunMillis + DAY_LIMIT_MILLIS))
                {//within time limit
                    if (runCounts < launchLimit) {
                        preferences.edit().putLong(Ads.key_run_count, runCounts + 1).commit();
                    } else {//exceeds launch count limit, reset info and show dialog
                        preferences.edit().putLong(Ads.key_run_count, 1).putLong(Ads.key_first_run,System.currentTimeMillis()).commit();
                        showDialog = true;
                    }
                }
                else
                {//not within time limit, reset info and show dialog
                    preferences.edit().putLong(Ads.key_run_count, 1).putLong(Ads.key_first_run,System.currentTimeMillis()).commit();
                    showDialog = true;

                }
            }
            else
            {//not exist, start counting and show dialog
                showDialog = true;
                preferences.edit().putLong(Ads.key_run_count, 1).putLong(Ads.key_first_run,System.currentTimeMillis()).commit();
            }
            if (showDialog)
            {//show dialog
                // The prompt is handed to Purchase.checkIfWasPurchased only for DrawerActivity
                // screens; the returned flag is ignored by checkToInitAds.
                if (act instanceof DrawerActivity) {
                    Purchase.checkIfWasPurchased(preferences, true, (DrawerActivity) act);
                }
            }
        }
        return showDialog;

    }

    /**
     * The first call only starts the window and does not validate. With limits 7 and 70, the call
     * finding the count at 70 within seven days, or any call after seven days, resets the window
     * and calls purchaseItemAkMail. The same int range as checkIfTimePurchaseAndShowDialog applies
     * to dayLimit.
     */
    private static void checkToValidatePurchase(SharedPreferences preferences, PurchaseAble act, int dayLimit, long launchLimit) {
        final long DAY_LIMIT_MILLIS = dayLimit * 24 * 60 * 60 * 1000;

        if (preferences.contains(Ads.key_first_run_after_purchase) && preferences.contains(Ads.key_run_count_after_purchase)) {
            long timeFirstRunMillis = preferences.getLong(Ads.key_first_run_after_purchase, 0);
            long timeNow = System.currentTimeMillis();
            long runCounts = preferences.getLong(Ads.key_run_count_after_purchase, 0);

            if (timeNow >= timeFirstRunMillis && timeNow <= (timeFirstRunMillis + DAY_LIMIT_MILLIS))
            {//within time limit
                if (runCounts < launchLimit) {
                    preferences.edit().putLong(Ads.key_run_count_after_purchase, runCounts + 1).commit();
                } else {//exceeds launch count limit, reset info and check the purchase again
                    preferences.edit().putLong(Ads.key_run_count_after_purchase, 1).putLong(Ads.key_first_run_after_purchase, System.currentTimeMillis()).commit();
                    act.purchaseItemAkMail(preferences);
                }

            }
            else
            {//not within time limit, reset info and check the purchase again
                preferences.edit().putLong(Ads.key_run_count_after_purchase, 1).putLong(Ads.key_first_run_after_purchase, System.currentTimeMillis()).commit();
                act.purchaseItemAkMail(preferences);
            }
        }
        else
        {
            preferences.edit().putLong(Ads.key_run_count_after_purchase, 1).putLong(Ads.key_first_run_after_purchase, System.currentTimeMillis()).commit();
        }
    }
}
