/*
 * Loads and shows interstitial ads for screens that implement InterstitialAdvertiser, doing
 * nothing when App reports the app as purchased or App.isTimeToShowAds returns false.
 * loadInsterstitial keeps one ad per screen through the advertiser's getter and setter. It starts
 * a new load only when no ad is loaded or loading, and otherwise shows the existing ad if asked
 * to.
 */
package drabevio.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import drabevio.App;

import com.dratevan.liximail.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdsLogin {

    public static final long MIN_LAUNCH_UNTIL_INTS_login_private = 0;


    /**
     * Does nothing for a null ad or one that has not finished loading, so callers need no checks
     * of their own.
     */
    public static void showInterstitial(InterstitialAd interstitial) {
        if (interstitial != null)
            if (interstitial.isLoaded())
                interstitial.show();
    }


    /**
     * Implemented by the screen that owns the ad; loadInsterstitial casts it to Activity, so every
     * implementer must be an activity.
     */
    public interface InterstitialAdvertiser {
        InterstitialAd getInterstitial();
        void setInterstitial(InterstitialAd interstitial);

        void showInterstitial();
    }

    public static void loadInsterstitial(InterstitialAdvertiser act,final SharedPreferences prefs, boolean showIfReady) {
        if (!App.isAppPurchased((Activity) act, prefs)) {
            if (App.isTimeToShowAds(prefs, 0, 0L)) {
                InterstitialAd mInterstitial = act.getInterstitial();

                // A new ad is built when there is none, or when the stored one neither finished
                // nor is still loading, for example after a failed load; otherwise the stored one
                // is reused.
                if (mInterstitial == null || (!mInterstitial.isLoaded() && !mInterstitial.isLoading())) {
                    mInterstitial = new InterstitialAd((Activity) act);
                    mInterstitial.setAdUnitId(((Activity) act).getString(R.string.intertestial_publihser_id));
                    mInterstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.e("DrabeVio", ("okAG interstitial failed code:" + errorCode + " " + new Exception().getStackTrace()[0].toString()));

                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                            // Records when the ad opened under timeLastIntersitial; commit writes
                            // to disk synchronously.
                            prefs.edit().putLong("timeLastIntersitial", System.currentTimeMillis()).commit();
                        }

                    });
                    AdRequest.Builder builder = new AdRequest.Builder();
                    mInterstitial.loadAd(builder.build());
                    // Storing the ad lets the next call see it as loading or loaded and skip a
                    // second request; a newly created ad is never shown by this call, even with
                    // showIfReady set.
                    act.setInterstitial(mInterstitial);
                } else {
                    // already loaded or loading
                    if (showIfReady) {
                        showInterstitial(mInterstitial);
                    }
                }
            }
        }//end if turn off purchased
    }//end of insterstrical

}
