// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, play-services-ads): not the real
// library, no ad network is contacted. Only the members the app calls are here.
package com.google.android.gms.ads;

/**
 * Ad events; callers override the ones they need.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
